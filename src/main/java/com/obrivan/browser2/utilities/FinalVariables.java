/*
 * Holds app-wide constants, all static and fixed when the class loads. API lets code compare the
 * running platform level against version codes.
 */
package com.obrivan.browser2.utilities;

import android.os.Build;

public class FinalVariables {

    // the running SDK level
    public static final int API = Build.VERSION.SDK_INT;

    // store page of the full browser
    public static final String JAVELIN_URL = "market://details?id=com.obrivan.browser";

    // filter lists read by AdBlock, in assets
    public static final String[] ADBLOCK_LISTS = new String[]{"adblock_list.txt"};

    // true sends the account server calls to the debug host
    public static final Boolean GOM_DEBUG = false;
}
