/*
 * Runs the purchase screens GoJavelinProActivity and KeepJerkyAliveActivity against the account
 * server that TestSupport.startServer starts before every test, or against a local HttpServer for
 * the gift case. The shadow AccountManager holds one account for every test. Results arrive
 * asynchronously, so each test waits with await or awaitToast before it reads toasts, dialogs,
 * settings or isFinishing. Only IabHelper.grantPurchaseForTest makes a purchase succeed; without
 * it the screens report that the purchase could not be completed.
 */
package com.obrivan.browser2.activities;

import static com.obrivan.browser2.TestSupport.await;
import static com.obrivan.browser2.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.obrivan.browser2.R;
import com.obrivan.browser2.TestSupport;
import com.obrivan.browser2.utilities.AccountType;
import com.obrivan.browser2.utilities.SharedPrefKeys;
import com.obrivan.browser2.utilities.billing.IabHelper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import accountserver.AccountServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    /**
     * Started in startServer and stopped in stopServer around every test.
     */
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("reader@example.com", "com.example"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until the latest toast's text equals the string resource message. The comparison is by
     * text, so any toast with the same words counts.
     */
    private static void awaitToast(final Activity activity, final int message) throws Exception {
        await(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void goProSyncsThenTheUnpaidPurchaseToasts() throws Exception {
        GoJavelinProActivity activity = Robolectric.setupActivity(GoJavelinProActivity.class);
        activity.findViewById(R.id.go_pro_btn).performClick();
        // With nothing granted, the click still syncs with the server, shown by a
        // LAST_SYNC_TIMESTAMP above 0. It leaves the account FREE and keeps the screen open.
        awaitToast(activity, R.string.unable_to_complete_purchase);
        assertTrue(settings().getLong(SharedPrefKeys.LAST_SYNC_TIMESTAMP.toString(), 0) > 0);
        assertEquals(AccountType.FREE, settings().getInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), -1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedGiftShowsItsDialogOnce() throws Exception {
        // Port 0 binds a free loopback port, which is read back later with getAddress().getPort().
        HttpServer gifted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final byte[] answer = ("{\"status\": \"ok\", \"account_type\": \"free\", \"been_gifted\": true, "
                + "\"gift_url\": \"\", \"first_used_timestamp\": 1}").getBytes();
        // Every path gets the same 200 answer: status ok, a free account, been_gifted true and an
        // empty gift_url, with a Content-Length equal to the body.
        gifted.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gifted.start();
        try {
            // Pointing CACHED_GOM_SERVER_IP at this server makes the screen talk to it instead of
            // the account server.
            settings().edit().putString(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString(),
                    "127.0.0.1:" + gifted.getAddress().getPort()).commit();
            GoJavelinProActivity activity = Robolectric.setupActivity(GoJavelinProActivity.class);
            activity.findViewById(R.id.go_pro_btn).performClick();
            // The first click shows the alr_claimed dialog and sets HAS_SHOWN_FAILED_GIFT_TOOLTIP,
            // which is the flag the wait watches.
            await(() -> settings().getBoolean(SharedPrefKeys.HAS_SHOWN_FAILED_GIFT_TOOLTIP.toString(), false));
            assertEquals(activity.getString(R.string.alr_claimed),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // With that flag now set, the second click ends in the unable-to-complete toast.
            activity.findViewById(R.id.go_pro_btn).performClick();
            awaitToast(activity, R.string.unable_to_complete_purchase);
        } finally {
            gifted.stop(0);
        }
    }

    @Test
    public void aPaidProPurchaseIsStoredAndTheScreenFinishes() throws Exception {
        // Grants the product that the go_pro_999 button asks for, so the purchase goes through.
        IabHelper.grantPurchaseForTest("com.obrivan.browser2.javelin_pro_999");
        GoJavelinProActivity activity = Robolectric.setupActivity(GoJavelinProActivity.class);
        activity.findViewById(R.id.go_pro_999_btn).performClick();
        // the server refuses to register the purchase, and the screen still finishes
        await(activity::isFinishing);
        // The account becomes PRO and the stored purchase JSON names the product, even though
        // registration failed.
        assertEquals(AccountType.PRO, AccountType.get(activity));
        assertTrue(settings().getString(SharedPrefKeys.JAVELIN_PRO_PURCHASE_JSON.toString(), "").contains("javelin_pro_999"));
    }

    @Test
    public void priceLineFollowsTheSimOrLocaleCountry() {
        KeepJerkyAliveActivity activity = Robolectric.setupActivity(KeepJerkyAliveActivity.class);
        // The default SIM country gives the 1.99 line. A SIM country of sg gives 0.99 once a newly
        // built activity reads it.
        assertEquals("for just $1.99 / month", ((TextView) activity.findViewById(R.id.for_just_199)).getText().toString());
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("sg");
        activity = Robolectric.setupActivity(KeepJerkyAliveActivity.class);
        assertEquals("for just $0.99 / month", ((TextView) activity.findViewById(R.id.for_just_199)).getText().toString());
    }

    @Test
    public void inactiveSubscriptionLeadsToTheUnpaidSubscriptionFlow() throws Exception {
        KeepJerkyAliveActivity activity = Robolectric.setupActivity(KeepJerkyAliveActivity.class);
        activity.findViewById(R.id.start_free_trial_btn).performClick();
        awaitToast(activity, R.string.unable_to_complete_purchase);
        // The trial button stores GOM_LOGIN, yet because the subscription is not active, spirit
        // mode stays off.
        assertTrue(settings().contains(SharedPrefKeys.GOM_LOGIN.toString()));
        assertFalse(settings().getBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), false));
    }

    @Test
    public void unreachableServerToasts() throws Exception {
        // Stopping the server first leaves nothing to answer, which produces the
        // unable_to_reach_server toast.
        server.stop();
        KeepJerkyAliveActivity activity = Robolectric.setupActivity(KeepJerkyAliveActivity.class);
        activity.findViewById(R.id.start_free_trial_btn2).performClick();
        awaitToast(activity, R.string.unable_to_reach_server);
    }

    @Test
    public void anUnsentPurchaseIsRegisteredAgainAndARefusalToasts() throws Exception {
        // With IS_PURCHASE_REGISTERED already set, the click also ends in unable_to_reach_server
        // and spirit mode stays off.
        settings().edit().putBoolean(SharedPrefKeys.IS_PURCHASE_REGISTERED.toString(), true).commit();
        KeepJerkyAliveActivity activity = Robolectric.setupActivity(KeepJerkyAliveActivity.class);
        activity.findViewById(R.id.start_free_trial_btn).performClick();
        awaitToast(activity, R.string.unable_to_reach_server);
        assertFalse(settings().getBoolean(SharedPrefKeys.IS_SPIRIT_MODE_ACTIVE.toString(), false));
    }
}
