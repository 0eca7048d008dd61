package com.obrivan.browser2.utilities;

public class StaticVariables {

    // variables that are not set by the constructor but by the application instead
    // these values must not be final

    public static boolean noStockBrowser = true;

    /**
     * Empty until set at runtime; one shared copy for the whole process.
     */
    public static String readabilityURL = "";
    public static String readabilityHTML = "";

}
