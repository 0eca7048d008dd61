/*
 * Stateless helpers used across the app: the device's e-mail accounts, toasts, flavour detection,
 * conversion between pixels and density units, and the current time in seconds.
 */
package com.obrivan.browser2.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * The e-mail addresses among the device's accounts.
     */
    public static List<String> getEmailLis(Context context) {
        List<String> emailLis = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            // Only account names that match the platform e-mail pattern are kept, in account
            // order. Duplicates are not removed.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailLis.add(account.name);
            }
        }
        return emailLis;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    /**
     * Whether this build is the full browser flavour, told by its package name.
     */
    public static boolean isJavelin(Context context) {
        return context.getPackageName().contains("javelin");
    }

    public static float px2Sp(Context context, float px) {
        // Divides by scaledDensity, which includes the font scale. For example, 30 px at 1.5 gives
        // 20 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int dp2Px(Context context, int dp) {
        // Rounds to the nearest pixel. For example, 30 dp at density 2.625 is 78.75, giving 79 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Seconds since the epoch.
     */
    public static long getUnixTimestamp() {
        // Integer division drops the milliseconds. For example, 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
