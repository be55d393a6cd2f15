package com.britenia.zanplayer.utils;

import java.util.Locale;

public class ConvertUtil {

    /** Bytes as "512B", "12KB", "1.5MB" or "1.02GB"; withDecimals keeps fractions for MB and GB. */
    public static String formatSpeed(long bytes, boolean withDecimals) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return bytes / 1024 + "KB";
        }
        double mb = bytes / (1024.0 * 1024.0);
        if (mb < 1024) {
            return withDecimals ? String.format(Locale.US, "%.1fMB", mb) : (long) mb + "MB";
        }
        return withDecimals ? String.format(Locale.US, "%.2fGB", mb / 1024) : (long) (mb / 1024) + "GB";
    }
}
