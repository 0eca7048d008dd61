package com.obrivan.browser2.utilities.gom;

import static com.obrivan.browser2.TestSupport.await;
import static com.obrivan.browser2.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obrivan.browser2.TestSupport;
import com.obrivan.browser2.utilities.AccountType;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.gom.error.GomRestException;
import com.obrivan.browser2.utilities.gom.error.InactiveSubscriptionException;
import com.obrivan.browser2.utilities.javelinpro.JavelinPro;
import com.obrivan.browser2.utilities.rest.RestResultReceiver;
import com.obrivan.browser2.utilities.rest.ResultReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import accountserver.AccountServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account server calls against its stand-in, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class GomTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> emails = Arrays.asList("reader@example.com");
    private final List<Object> answers = new ArrayList<Object>();
    private AccountServer server;
    private String host;

    private final RestResultReceiver receiver = new RestResultReceiver() {
        @Override
        public void preResultReceived(Object result) {
            answers.add(result);
        }

        @Override
        public void onResultReceived(Object result) {
            answers.add("result " + result);
        }

        @Override
        public void onError(Exception e) {
            answers.add(e);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        host = GomUtil.getGomServerHostIp(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object answer() throws Exception {
        await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void registerEmailAcceptsAListAndRefusesAnEmptyOne() throws Exception {
        GomRest.registerEmail(host, emails, receiver);
        assertEquals("ok", ((JSONObject) answer()).getString("status"));
        GomRest.registerEmail(host, Collections.emptyList(), receiver);
        assertTrue(answer() instanceof GomRestException);
    }

    @Test
    public void checkAndSaveSubscriptionStoresTheInactiveAccount() throws Exception {
        settings().edit().putBoolean(SharedPrefKeys.IS_UPGRADED.toString(), true).commit();
        GomRest.checkAndSaveSubscription(context, host, emails, receiver);
        assertEquals(false, answer());
        assertFalse(GomRest.isUpgraded(context));
        JSONObject login = new JSONObject(settings().getString(SharedPrefKeys.GOM_LOGIN.toString(), null));
        assertEquals("reader@example.com", login.getString("username"));
        assertEquals("", settings().getString(SharedPrefKeys.PURCHASE_JSON.toString(), null));

        // an answer with status "error" is no subscription
        GomRest.checkAndSaveSubscription(context, host, Collections.emptyList(), receiver);
        assertEquals(false, answer());
    }

    @Test
    public void purchasesAndTheProxyAreRefused() throws Exception {
        GomRest.registerNewSubscription(context, host, emails, "{}", receiver);
        assertTrue(answer() instanceof GomRestException);
        assertTrue(settings().getBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), false));

        settings().edit().putString(SharedPrefKeys.GOM_LOGIN.toString(), "{\"username\": \"u\", \"passwd\": \"p\"}").commit();
        GomRest.getProxy(context, host, receiver);
        assertTrue(answer() instanceof InactiveSubscriptionException);
        // a stored login without its password is an error too
        settings().edit().putString(SharedPrefKeys.GOM_LOGIN.toString(), "{\"username\": \"u\"}").commit();
        GomRest.getProxy(context, host, receiver);
        assertTrue(answer() instanceof JSONException);

        JavelinPro.sendPurchaseInfo(context, host, emails, "{}", receiver);
        assertTrue(answer() instanceof GomRestException);
    }

    @Test
    public void syncStoresTheAccountFromTheServer() throws Exception {
        assertTrue(JavelinPro.isSyncable(context));
        settings().edit().putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), AccountType.GIFTED).commit();
        JavelinPro.sync(context, host, emails, receiver);
        assertEquals("result null", answer());
        assertEquals(AccountType.FREE, settings().getInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), -1));
        long firstUsed = settings().getLong(SharedPrefKeys.FIRST_USED.toString(), 0);
        assertTrue(firstUsed > 0);
        assertFalse(settings().getBoolean(SharedPrefKeys.BEEN_GIFTED.toString(), true));
        assertTrue(settings().getString(SharedPrefKeys.GIFT_URL.toString(), "").contains("reader@example.com"));
        assertFalse(JavelinPro.isSyncable(context));

        // the server remembers when it first saw the list
        Thread.sleep(1100);
        JavelinPro.sync(context, host, emails, receiver);
        answer();
        assertEquals(firstUsed, settings().getLong(SharedPrefKeys.FIRST_USED.toString(), 0));

        JavelinPro.sync(context, host, Collections.<String>emptyList(), receiver);
        assertTrue(answer() instanceof GomRestException);
    }

    @Test
    public void anUnreachableServerOrABodyThatIsNotJsonIsAnError() throws Exception {
        server.stop();
        GomRest.checkAndSaveSubscription(context, host, emails, receiver);
        assertTrue(answer() instanceof NullPointerException);

        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        notJson.start();
        try {
            GomRest.registerEmail("127.0.0.1:" + notJson.getAddress().getPort(), emails, receiver);
            assertTrue(answer() instanceof NullPointerException);
        } finally {
            notJson.stop(0);
        }
    }

    @Test
    public void serverHostLookupFallsBackThenResolvesThroughTheStandIn() throws Exception {
        final List<Object> hosts = new ArrayList<Object>();
        ResultReceiver hostReceiver = new ResultReceiver() {
            @Override
            public void preResultReceived(Object t) {
            }

            @Override
            public void onResultReceived(Object hostIp) {
                hosts.add(hostIp);
            }
        };
        // nothing answers the lookup yet
        GomUtil.getGomServerHostIpAsync(context, hostReceiver);
        await(() -> !hosts.isEmpty());
        assertEquals("203.0.113.10", hosts.remove(0));

        AccountServer lookup = AccountServer.start(80);
        try {
            GomUtil.getGomServerHostIpAsync(context, hostReceiver);
            await(() -> !hosts.isEmpty());
            assertEquals("127.0.0.1", hosts.get(0));
            assertEquals("127.0.0.1", GomUtil.getGomServerHostIp(context));

            settings().edit().clear().commit();
            GomUtil.resolveGomServerHostIp(context);
            await(() -> settings().contains(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString()));

            // a name that does not resolve has an empty answer
            GomUtil.resolveHost("unknown.invalid", receiver);
            assertTrue(answer() instanceof org.json.JSONException);
        } finally {
            lookup.stop();
        }
    }

    @Test
    public void resetAllUpgradeInfoClearsTheUpgrade() {
        settings().edit().putBoolean(SharedPrefKeys.IS_UPGRADED.toString(), true).commit();
        GomUtil.resetAllUpgradeInfo(context);
        assertFalse(GomRest.isUpgraded(context));
    }
}
