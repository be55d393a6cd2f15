/*
 * Forwards messages to android.util.Log at debug, info, warn or error under the tag "zanplayer",
 * or under a caller's tag for d. String.valueOf turns a null message into "null".
 */
package com.britenia.zanplayer.utils.log;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "zanplayer";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
