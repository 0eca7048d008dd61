/*
 * Drives BrowserActivity under Robolectric through its tab strip, address bar, progress bar,
 * long-press tab switcher, options menu, reading-mode hand-off, ad blocking, passcode lock on
 * return, first-start redirect and proxy login. Each test calls start(), which fills the shared
 * controller and activity fields, then acts on views or on the WebView clients that the
 * CustomWebView shadow exposes. Tests choose a branch by writing the settings preferences before
 * or after start(). They read the shadow's started-activity queue to see which screen the browser
 * opened next.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.await;
import static com.obrivan.browser2.TestSupport.idle;
import static com.obrivan.browser2.TestSupport.settings;
import static com.obrivan.browser2.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.TestSupport;
import com.obrivan.browser2.customwebview.CustomWebView;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.StaticVariables;

import accountserver.AccountServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Kept so tests can pause, resume or recreate the very activity they started, not only read
     * it.
     */
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;

    /**
     * Marks onboarding as done before every test; firstStartOpensTheOnboarding shows that without
     * this flag the browser finishes at once and opens OnboardingActivity.
     */
    @Before
    public void onboarded() {
        settings().edit().putBoolean(SharedPrefKeys.IS_JAVELIN_ONBOARDED.toString(), true).commit();
    }

    /**
     * Must run before any helper or assertion that reads activity, because setup() takes the
     * activity through create, start and resume so its views and first tab exist.
     */
    private void start() {
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
    }

    private TextView title(int index) {
        return (TextView) ((LinearLayout) activity.findViewById(R.id.tabLayout)).getChildAt(index);
    }

    /**
     * Sends a down and an up at the same point, five pixels from the top. x picks the part of the
     * title that is hit: 2 lands on the label and width minus 2 lands on the close cross.
     */
    private void tap(View view, float x) {
        touch(view, MotionEvent.ACTION_DOWN, x, 5);
        touch(view, MotionEvent.ACTION_UP, x, 5);
    }

    @Test
    public void typedUrlLoadsInCurrentTab() {
        start();
        MultiAutoCompleteTextView enterUrl = (MultiAutoCompleteTextView) activity.findViewById(R.id.enterUrl);
        enterUrl.setText("example.com");
        enterUrl.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com", shadowOf(activity.getCurrentTab()).getLastLoadedUrl());
    }

    @Test
    public void newTabThenTapSwitchesAndCrossCloses() {
        start();
        int first = activity.getCurrentId();
        activity.findViewById(R.id.newTab).performClick();
        int second = activity.getCurrentId();
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.tabLayout)).getChildCount());
        assertEquals(1, activity.getTabPosition(second));

        tap(title(0), 2);
        assertEquals(first, activity.getCurrentId());
        assertEquals(View.VISIBLE, activity.getCurrentTab().getVisibility());

        // the cross sits at the right end of the title
        tap(title(0), title(0).getWidth() - 2);
        assertEquals(second, activity.getCurrentId());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.tabLayout)).getChildCount());
        assertEquals(-1, activity.getTabPosition(first));
    }

    @Test
    public void closingTheOnlyTabLeavesAnEmptyTab() {
        start();
        int first = activity.getCurrentId();
        activity.getCurrentTab().loadUrl("http://example.com");
        // Closing the only tab does not leave the strip empty. A fresh tab with a new id and no
        // URL takes its place, so the loaded URL is gone.
        tap(title(0), title(0).getWidth() - 2);
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.tabLayout)).getChildCount());
        assertTrue(activity.getCurrentId() != first);
        assertNull(activity.getCurrentTab().getUrl());
    }

    @Test
    public void progressBarFollowsTheCurrentTabOnly() {
        start();
        CustomWebView first = activity.getCurrentTab();
        shadowOf(first).getWebChromeClient().onProgressChanged(first, 30);
        activity.findViewById(R.id.newTab).performClick();
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // a new tab shows its own progress, not the loading tab's
        assertEquals(activity.getCurrentTab().getProgress(), progressBar.getProgress());
        shadowOf(activity.getCurrentTab()).getWebChromeClient().onProgressChanged(activity.getCurrentTab(), 40);
        // The 90 comes from a tab that is no longer current, so the bar keeps the current tab's
        // 40.
        shadowOf(first).getWebChromeClient().onProgressChanged(first, 90);
        assertEquals(40, progressBar.getProgress());
    }

    @Test
    public void longPressShowsPreviewsAndChoosingOneSwitches() {
        start();
        int first = activity.getCurrentId();
        activity.findViewById(R.id.newTab).performClick();
        // Only a down event is sent. Idling 100 ms past the long-press timeout fires the long
        // press that opens the switcher.
        touch(title(0), MotionEvent.ACTION_DOWN, 2, 5);
        idle(ViewConfiguration.getLongPressTimeout() + 100);

        LinearLayout previews = (LinearLayout) activity.findViewById(R.id.tab_screenies_container);
        assertTrue(activity.getTabSwitcherHelper().isTabSwitcherActive());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_switcher_scrim).getVisibility());
        assertEquals(2, previews.getChildCount());
        assertEquals(1, activity.getCurrentSelectTabPsnInTabSwitcher());

        previews.getChildAt(0).performClick();
        assertEquals(first, activity.getCurrentId());
        // The second of idling after the click lets the switcher finish closing before its
        // visibility and its emptied preview list are checked.
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.tab_switcher).getVisibility());
        assertEquals(0, previews.getChildCount());

        // opened again, the previews still stand in tab order
        touch(title(1), MotionEvent.ACTION_DOWN, 2, 5);
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        for (int position = 0; position < 2; position++) {
            // Each preview holds a view whose id is its own position, so findViewById(position)
            // finds it only while the previews are in tab order.
            assertNotNull(previews.getChildAt(position).findViewById(position));
        }

        // turned while the switcher is open, the browser starts again without the old previews
        activity = controller.recreate().get();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.tab_screenies_container)).getChildCount());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        start();
        int[] items = {R.id.enable_adblock, R.id.enable_full_browser, R.id.go_pro, R.id.spirit,
                R.id.set_lock_btn, R.id.love_icon};
        Class<?>[] screens = {EnableAdblockActivity.class, EnableFullBrowserActivity.class,
                GoJavelinProActivity.class, KeepJerkyAliveActivity.class, SetLockscreenActivity.class,
                CreditsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The true from clickMenuItem shows the menu handled the item. getNextStartedActivity
            // takes the intent off the queue, so each loop step sees only its own start; items and
            // screens must stay matched by index.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void readingModeGetsThePageHtmlAndUrl() {
        start();
        activity.getCurrentTab().loadUrl("http://example.com/story");
        shadowOf(activity).clickMenuItem(R.id.eye);
        // The page HTML reaches the JavaScript callback as a quoted JSON string. The outer quotes
        // are stripped and \" is unescaped, so "\"<html><p>Story \\\"text\\\"</p></html>\"" ends
        // up in readabilityHTML as <html><p>Story "text"</p></html>.
        shadowOf(activity.getCurrentTab()).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"<html><p>Story \\\"text\\\"</p></html>\"");
        assertEquals("<html><p>Story \"text\"</p></html>", StaticVariables.readabilityHTML);
        assertEquals("http://example.com/story", StaticVariables.readabilityURL);
        assertEquals(ReadingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adRequestsGetAnEmptyAnswerOnlyWithAdblockOn() throws Exception {
        start();
        final CustomWebView tab = activity.getCurrentTab();
        final WebViewClient client = shadowOf(tab).getWebViewClient();
        // Waits until the probe URL counts as an ad, so the answers below depend on the setting
        // and not on whether the ad list has loaded yet.
        await(() -> activity.getAdBlock().isAd("http://ads.example.com/probe"));

        String ad = "http://ads.example.com/banner.js";
        assertNull(client.shouldInterceptRequest(tab, ad));
        // The setting is written after start and still takes effect, so the client reads it on
        // each request; before this the ad got null and loaded normally.
        settings().edit().putBoolean(SharedPrefKeys.ADBLOCK_ENABLED.toString(), true).commit();
        WebResourceResponse response = client.shouldInterceptRequest(tab, ad);
        assertNotNull(response);
        // The ad gets a response with an empty body, so the first read already returns -1.
        assertEquals(-1, response.getData().read());
        assertNull(client.shouldInterceptRequest(tab, "http://example.com/index.html"));
    }

    @Test
    public void comingBackLocksOnlyWithAPasscode() {
        start();
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        settings().edit().putString(SharedPrefKeys.PASSCODE.toString(), "123456").commit();
        // Go Pro and back stays inside the app
        shadowOf(activity).clickMenuItem(R.id.go_pro);
        controller.pause();
        // Takes the pending GoJavelinProActivity intent off the queue and runs that screen until
        // it pauses, as if the user left it. The browser's resume that follows starts nothing.
        Robolectric.buildActivity(GoJavelinProActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause();
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().resume();
        assertEquals(LockscreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTheOnboarding() {
        settings().edit().clear().commit();
        start();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void spiritModeRefusedRemovesTheProxyAndAuthUsesTheStoredLogin() throws Exception {
        // The server is stopped in finally even when an assertion fails; the auth part below does
        // not need it.
        AccountServer server = TestSupport.startServer();
        try {
            System.setProperty("http.proxyHost", "proxy.example.com");
            settings().edit().putBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), true)
                    .putString(SharedPrefKeys.GOM_LOGIN.toString(), "{\"username\": \"u\", \"passwd\": \"p\"}").commit();
            start();
            // With spirit mode on and a login stored, starting the browser removes the
            // http.proxyHost system property and PROXY_JSON_STR from the settings.
            await(() -> System.getProperty("http.proxyHost") == null);
            assertFalse(settings().contains(SharedPrefKeys.PROXY_JSON_STR.toString()));
        } finally {
            server.stop();
        }

        // The anonymous handler writes whatever proceed receives into this array, because the
        // local variables it captures must be effectively final.
        final String[] answered = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answered[0] = username;
                answered[1] = password;
            }
        };
        CustomWebView tab = activity.getCurrentTab();
        settings().edit().putString(SharedPrefKeys.PROXY_JSON_STR.toString(),
                "{\"proxy\": {\"username\": \"u1\", \"passwd\": \"s1\"}}").commit();
        // The credentials handed to proceed come from the proxy object in PROXY_JSON_STR, which
        // are u1 and s1, and not from the GOM_LOGIN pair u and p.
        shadowOf(tab).getWebViewClient().onReceivedHttpAuthRequest(tab, handler, "proxy", "realm");
        assertEquals("u1", answered[0]);
        assertEquals("s1", answered[1]);
    }
}
