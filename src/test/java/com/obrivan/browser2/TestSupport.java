/*
 * Shared helpers for the Robolectric tests. They read and write the app's settings, start the
 * account server and record its address, wait on the main looper for asynchronous answers, and
 * send touch events to views.
 */
package com.obrivan.browser2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obrivan.browser2.utilities.SharedPrefKeys;

import java.time.Duration;
import java.util.concurrent.Callable;

import accountserver.AccountServer;
import org.robolectric.RuntimeEnvironment;

public class TestSupport {

    public static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE, and the name matches the file BrowserActivity reads, so tests
        // see and change the app's own settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /** Starts the account server stand-in and points the app at it. */
    public static AccountServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports.
        AccountServer server = AccountServer.start(0);
        // Stored as host:port on the loopback host with the chosen port. commit writes it
        // synchronously, before the test goes on.
        settings().edit().putString(SharedPrefKeys.CACHED_GOM_SERVER_IP.toString(), "127.0.0.1:" + server.getPort()).commit();
        return server;
    }

    /** Runs the main looper, where the server's answers arrive, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, each of 10 ms real sleep plus 10 ms of looper time. The sleep lets
        // background threads answer, and after about 5 s the final assert fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.call());
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down on the view at (x, y); up lifts it again. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void press(View view) {
        // (1, 1) is just inside the view's top-left corner, so both events land on the view.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }
}
