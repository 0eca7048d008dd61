package com.obrivan.browser2.utilities;

import static com.obrivan.browser2.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

import com.obrivan.browser2.activities.BrowserActivity;
import com.obrivan.browser2.customwebview.CustomWebView;
import com.obrivan.browser2.databases.SpaceTokenizer;
import com.obrivan.browser2.utilities.proxy.CustomWebViewProxyUtil;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final long DAY = 24 * 3600;

    private int accountType(int stored, long firstUsedDaysAgo) {
        settings().edit().putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), stored)
                .putLong(SharedPrefKeys.FIRST_USED.toString(), Utils.getUnixTimestamp() - firstUsedDaysAgo * DAY).commit();
        return AccountType.get(context);
    }

    @Test
    public void accountTypeWindowsRunFromFirstUse() {
        assertFalse(AccountType.isInit(context));
        AccountType.init(context);
        assertTrue(AccountType.isInit(context));
        assertEquals(AccountType.TRIAL, AccountType.get(context));

        assertEquals(AccountType.TRIAL, accountType(AccountType.FREE, 364));
        assertEquals(AccountType.FREE, accountType(AccountType.TRIAL, 366));
        assertEquals(AccountType.GIFTED, accountType(AccountType.GIFTED, 364));
        assertEquals(AccountType.FREE, accountType(AccountType.GIFTED, 366));
        assertEquals(AccountType.PRO, accountType(AccountType.PRO, 1000));
    }

    @Test
    public void spaceTokenizerTakesTheLastWord() {
        SpaceTokenizer tokenizer = new SpaceTokenizer();
        assertEquals(4, tokenizer.findTokenStart("foo bar", 7));
        assertEquals(0, tokenizer.findTokenStart("foo", 3));
        assertEquals(7, tokenizer.findTokenEnd("foo bar", 2));
        assertEquals("foo ", tokenizer.terminateToken("foo").toString());
        assertEquals("foo ", tokenizer.terminateToken("foo ").toString());
    }

    @Test
    public void proxyIsSetAndRemovedForTheWebView() {
        settings().edit().putBoolean(SharedPrefKeys.IS_JAVELIN_ONBOARDED.toString(), true).commit();
        CustomWebView tab = Robolectric.buildActivity(BrowserActivity.class).setup().get().getCurrentTab();

        CustomWebViewProxyUtil.setWebViewProxy(tab, "proxy.example.com", 3128);
        assertEquals("proxy.example.com", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent change = sent.get(sent.size() - 1);
        assertEquals(Proxy.PROXY_CHANGE_ACTION, change.getAction());
        assertEquals(3128, ((ProxyInfo) change.getParcelableExtra(Proxy.EXTRA_PROXY_INFO)).getPort());

        CustomWebViewProxyUtil.removeWebViewProxy(tab);
        assertNull(System.getProperty("http.proxyHost"));
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertNull(sent.get(sent.size() - 1).getParcelableExtra(Proxy.EXTRA_PROXY_INFO));
    }

    @Test
    public void proxyLoginComesFromTheStoredProxy() throws JSONException {
        try {
            CustomWebViewProxyUtil.getProxyLogin(context);
            fail("no proxy is stored");
        } catch (JSONException expected) {
        }
        settings().edit().putString(SharedPrefKeys.PROXY_JSON_STR.toString(),
                "{\"proxy\": {\"username\": \"u1\", \"passwd\": \"s1\"}}").commit();
        assertEquals("u1", CustomWebViewProxyUtil.getProxyLogin(context));
        assertEquals("s1", CustomWebViewProxyUtil.getProxySecret(context));
    }
}
