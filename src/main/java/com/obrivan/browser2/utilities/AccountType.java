/*
 * Works out the user's account tier from two stored settings, the saved type and the first-use
 * timestamp. init stamps first use and marks a trial, isInit reports whether that stamp exists,
 * and get turns the stored type into the current tier, keeping PRO and otherwise letting the time
 * since first use decide.
 */
package com.obrivan.browser2.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountType {
    public static final int FREE = 0;
    public static final int TRIAL = 10;
    public static final int GIFTED = 20;
    public static final int PRO = 30;

    /**
     * Any stored type other than PRO, FREE included, reads as TRIAL while now is below FIRST_USED
     * plus 31,536,000 (365 * 24 * 3600) and as FREE after that; GIFTED differs only in returning
     * GIFTED inside that window. Example: first use 1,000,000,000 gives expiry 1,031,536,000.
     */
    public static int get(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        int type = settings.getInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), FREE);
        long now = Utils.getUnixTimestamp();
        long firstUsedTimestamp = settings.getLong(SharedPrefKeys.FIRST_USED.toString(), 0);

        if (type == PRO)
            type = PRO;
        else {
            if (type == GIFTED) {
                long expiryTimestamp = firstUsedTimestamp + 365 * 24 * 3600;
                if (now < expiryTimestamp) return GIFTED;
            }

            long expiryTimestamp = firstUsedTimestamp + 365 * 24 * 3600;
            if (now < expiryTimestamp) type = TRIAL;
            else type = FREE;
        }

        return type;
    }

    /**
     * Calling this again overwrites FIRST_USED and so restarts the window; commit writes before
     * returning.
     */
    public static void init(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        SharedPreferences.Editor edit = settings.edit();
        long now = Utils.getUnixTimestamp();
        edit.putLong(SharedPrefKeys.FIRST_USED.toString(), now);
        edit.putInt(SharedPrefKeys.ACCOUNT_TYPE.toString(), TRIAL);
        edit.commit();
    }

    public static boolean isInit(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", 0);
        long firstUsedTimestamp = settings.getLong(SharedPrefKeys.FIRST_USED.toString(), 0);
        return (firstUsedTimestamp != 0);
    }
}
