// Stand-in for the Tencent TVK media player SDK (com.tencent.qqlive.mediaplayer.api): its build flags (a release build).
package com.tencent.qqlive.mediaplayer.api;

public class TVK_BuildConfig {
    public static boolean isDebugMode() {
        return false;
    }
}
