/*
 * Relates lock-screen interval choices in minutes (0, 1, 5, 15, 30) to display labels through
 * NAMING and to list positions 0 to 4 through INDEX; the five Integer constants are those
 * positions, so INDEX.get(15) is 3, FIFTEEN_MIN.
 */
package com.obrivan.browser2.utilities;

import java.util.HashMap;
import java.util.Map;

public class LockscreenInterval {
    public static Integer ALWAYS = 0;
    public static Integer ONE_MIN = 1;
    public static Integer FIVE_MIN = 2;
    public static Integer FIFTEEN_MIN = 3;
    public static Integer THIRTY_MIN = 4;
    public static Map<Integer, String> NAMING = new HashMap<Integer, String>() {{
        put(0, "Always");
        put(1, "1 minute");
        put(5, "5 minutes");
        put(15, "15 minutes");
        put(30, "30 minutes");
    }};
    public static Map<Integer, Integer> INDEX = new HashMap<Integer, Integer>() {{
        put(0, 0);
        put(1, 1);
        put(5, 2);
        put(15, 3);
        put(30, 4);
    }};
}
