package com.britenia.zanplayer.util;

import android.content.Context;

import com.britenia.zanplayer.business.download.config.MutilScreenConfig;

import java.io.File;
import java.util.Locale;

/** The app cache: the player's song cache folder and the Context cache folder. */
public class CacheUtil {

    public static void init() {
        new File(MutilScreenConfig.getCacheDir()).mkdirs();
    }

    /** Empties the song cache before a new song starts. */
    public static void reset() {
        FileUtil.deleteChildren(new File(MutilScreenConfig.getCacheDir()));
    }

    /** Size of both folders, e.g. "12.3MB". */
    public static String getCacheSize(Context context) {
        long bytes = FileUtil.sizeOf(context.getCacheDir()) + FileUtil.sizeOf(new File(MutilScreenConfig.getCacheDir()));
        return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
    }

    public static void clearCache(Context context) {
        FileUtil.deleteChildren(context.getCacheDir());
        reset();
    }
}
