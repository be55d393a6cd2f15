/*
 * Room database holding the search history table, opened once per process through getInstance and
 * shared by every caller.
 */
package com.britenia.zanplayer.component.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.entity.SearchHistoryModel;

@Database(entities = {SearchHistoryModel.class},version = 1)
public abstract class ZanRoomDB extends RoomDatabase {

    public abstract SearchHistoryDao searchHistoryDao();

    private static ZanRoomDB instance;

    private static final Object LOCK = new Object();

    public static ZanRoomDB getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                // Building under LOCK means two threads calling at once still get one instance;
                // the application context is used so the shared database holds no activity, and
                // later callers' contexts are ignored.
                instance = Room.databaseBuilder(context.getApplicationContext(), ZanRoomDB.class, "zan_room.db")
                        .build();
            }
            return instance;
        }
    }

}
