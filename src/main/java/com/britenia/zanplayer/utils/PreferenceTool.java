/*
 * Maps each piece of saved player state to a fixed key and reads or writes it through the AppUtils
 * preference helpers; the Context parameters are not used. The playlist and the current task are
 * stored as JSON strings that callers build and parse. The play index and play order are ints, and
 * the stop flag is a boolean.
 */
package com.britenia.zanplayer.utils;

import android.content.Context;

/** Player state kept in the app preference file (AppUtils). */
public class PreferenceTool {
    private static final String PLAYLIST = "player_playlist_json";
    private static final String CURRENT_TASK = "player_current_task_json";
    private static final String PLAY_INDEX = "player_play_index";
    private static final String PLAY_ORDER = "player_play_order";
    private static final String STOP_AFTER_CURRENT = "timer_stop_after_current";

    public static String getPlaylistJson(Context context) {
        return AppUtils.getStringPref(PLAYLIST, null);
    }

    public static void savePlaylistJson(Context context, String json) {
        AppUtils.putStringPref(PLAYLIST, json);
    }

    public static void clearSavedPlaylist(Context context) {
        AppUtils.removePref(PLAYLIST);
        // The play index is cleared together with the playlist because it points into that list;
        // getPlayIndex then falls back to 0 for the next list.
        AppUtils.removePref(PLAY_INDEX);
    }

    public static String getCurrentTaskJson(Context context) {
        return AppUtils.getStringPref(CURRENT_TASK, null);
    }

    public static void saveCurrentTaskJson(Context context, String json) {
        AppUtils.putStringPref(CURRENT_TASK, json);
    }

    public static void clearSavedCurrentTask(Context context) {
        AppUtils.removePref(CURRENT_TASK);
    }

    public static int getPlayIndex(Context context) {
        // Returns 0, the first track, when no index has been saved.
        return AppUtils.getIntPref(PLAY_INDEX, 0);
    }

    public static void savePlayIndex(Context context, int index) {
        AppUtils.putIntPref(PLAY_INDEX, index);
    }

    public static int getPlayOrder(Context context) {
        // Returns 1 when no play order has been saved.
        return AppUtils.getIntPref(PLAY_ORDER, 1);
    }

    public static void savePlayOrder(Context context, int order) {
        AppUtils.putIntPref(PLAY_ORDER, order);
    }

    /** Stop after the current track when the sleep timer ends. */
    public static boolean getStopSetting(Context context) {
        // Returns false when nothing has been saved.
        return AppUtils.getBooleanPref(STOP_AFTER_CURRENT, false);
    }

    public static void setStopSetting(Context context, boolean stopAfterCurrent) {
        AppUtils.putBooleanPref(STOP_AFTER_CURRENT, stopAfterCurrent);
    }
}
