/*
 * Caches display metrics and the application context in static fields when init runs, then answers
 * device questions from them: how many download threads per core to use and how much RAM the
 * device has. Until init is called, density stays 1, both screen sizes stay 0, and the two methods
 * take their fallbacks because appContext is null.
 */
package com.britenia.zanplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtils {
    public static float density = 1f;
    public static int screenWidth;
    public static int screenHeight;
    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept rather than the caller's so that a static field never
        // holds an Activity.
        appContext = context.getApplicationContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private static ActivityManager activityManager() {
        return appContext == null ? null : (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Download threads per CPU core: one on a low-RAM device, else two. */
    public static int getThreadsPerCore() {
        ActivityManager am = activityManager();
        return am != null && am.isLowRamDevice() ? 1 : 2;
    }

    /** Device RAM in MB; the VM's heap limit when it cannot be read. */
    public static long getTotalMemory() {
        ActivityManager am = activityManager();
        long bytes = Runtime.getRuntime().maxMemory();
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.totalMem > 0) {
                bytes = info.totalMem;
            }
        }
        // Integer division by 1048576 truncates, so 3.9 GB of RAM reports as 3993 MB rather than
        // rounding up.
        return bytes / (1024 * 1024);
    }
}
