/*
 * Stores values as Gson JSON strings in one private SharedPreferences file. putObject writes under
 * any key through the application instance. The song history methods use the key "song_history_"
 * plus userKey, so each user has a separate list. The history methods are synchronized on the
 * class, so the read-modify-write in addSongHistory cannot interleave with another history call.
 */
package com.britenia.zanplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.model.SongModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Objects kept as Gson JSON in the "zan_sp" preference file; song history per user key. */
public class SPUtil {
    private static final String FILE = "zan_sp";
    private static final String HISTORY = "song_history_";
    private static final int MAX_HISTORY = 100;
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void putObject(String key, Object value) {
        prefs(ZanplayerApplication.getApplicationInstance()).edit().putString(key, GSON.toJson(value)).apply();
    }

    /** Newest first; an earlier entry of the same song is dropped. */
    public static synchronized void addSongHistory(Context context, SongModel song, String userKey) {
        ArrayList<SongModel> list = getSongHistory(context, userKey);
        // Walks backwards so that removing an element does not shift the indexes still to be
        // visited; every older entry with the same songId is removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).songId == song.songId) {
                list.remove(i);
            }
        }
        list.add(0, song);
        // Trims the oldest entries from the tail so that at most MAX_HISTORY (100) remain; adding
        // a 101st distinct song drops the last one.
        while (list.size() > MAX_HISTORY) {
            list.remove(list.size() - 1);
        }
        prefs(context).edit().putString(HISTORY + userKey, GSON.toJson(list)).apply();
    }

    public static synchronized ArrayList<SongModel> getSongHistory(Context context, String userKey) {
        String json = prefs(context).getString(HISTORY + userKey, null);
        ArrayList<SongModel> list = json == null ? null
                : GSON.<ArrayList<SongModel>>fromJson(json, new TypeToken<ArrayList<SongModel>>() {}.getType());
        return list == null ? new ArrayList<SongModel>() : list;
    }

    public static synchronized void clearSongHistory(Context context, String userKey) {
        prefs(context).edit().remove(HISTORY + userKey).apply();
    }
}
