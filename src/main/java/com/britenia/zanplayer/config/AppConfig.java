/*
 * Static app-wide tuning values, plus two flags that start false and are only read here.
 */
package com.britenia.zanplayer.config;

import com.britenia.zanplayer.util.DeviceUtils;

public final class AppConfig {

    public static int maxItems = 200;

    public static float scaleFactor = 2.5f;

    /**
     * Computed once at class initialization from DeviceUtils.density, so density 3 gives 15
     * pixels, and later changes to density are not picked up.
     */
    public static int densityPadding = (int) (5f * DeviceUtils.density);

    public static int listPageSize = 50;

    private static boolean flagOne = false;
    private static boolean flagTwo = false;


    public static boolean isFlagOne() {
        return flagOne;
    }

    public static boolean isFlagTwo() {
        return flagTwo;
    }
}
