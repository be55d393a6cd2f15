/*
 * Stores the songs a user has liked in two separate places and picks one by
 * loginHelper.hasBduss(): when it is false, a local SQLite table mirrored by the cachedSongs map;
 * when it is true, the likedSongs list and likedIds map, filled from the server by
 * refreshFromServer and changed by likeSong and unlikeSong. The database handle arrives through
 * the DbManager.DbUser callbacks after openDatabase registers this table, and reads and writes of
 * the table or of cachedSongs hold the database object's lock. Bulk loads, inserts, deletes and
 * batch updates run one at a time on a single-thread executor, and loads, plus inserts and deletes
 * when asked to notify, then post a message to the handler so listeners hear of them on the
 * handler's thread. Server refreshes report to the same listeners through onRequestFinished.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.request.LikeSongListRequest;
import com.britenia.zanplayer.business.request.LikeSongRequest;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LikeSongTable implements DbManager.DbUser {
    public static final String TABLE_NAME = "like_song_table";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ALBUM_URL = "albumurl";
    public static final String COLUMN_SINGER_NAME = "singername";

    /**
     * Bits combined into the flags mask of updateSong and updateSongsFlags; for example FLAG_TITLE
     * | FLAG_SINGER_NAME = 1 | 4 = 5 rewrites the title and singer columns and leaves the album
     * URL alone.
     */
    public static final int FLAG_TITLE = 1;
    public static final int FLAG_ALBUM_URL = 1 << 1;
    public static final int FLAG_SINGER_NAME = 1 << 2;

    /**
     * Reported to DbManager by attachDatabase. onUpgrade and onDowngrade here both drop and
     * recreate the table, so any version change they are called for discards the stored rows.
     */
    public static final int DB_VERSION = 1;

    private DbManager dbManager;
    private SQLiteDatabase database;
    private ExecutorService executor;
    private Context context;

    private static LikeSongTable instance;

    public static final int MSG_DATA_LOADED = 1;
    public static final int MSG_DATA_CHANGED = 2;
    /**
     * Local likes keyed by song id; LinkedHashMap keeps insertion order, which is the order
     * getCachedSongs returns. Read and written only while holding the database lock.
     */
    private Map<String, PlayerTask> cachedSongs = new LinkedHashMap<String, PlayerTask>();
    /**
     * loading is set when a load is submitted and cleared only if that load throws; loaded turns
     * true once a full pass over the table has finished, after which lookups use cachedSongs
     * instead of querying.
     */
    boolean loading = false;
    boolean loaded = false;
    /**
     * Guarded by synchronizing on the list itself in every add, remove and notify method.
     */
    private LinkedList<ILikeSongListener> listeners = new LinkedList<ILikeSongListener>();
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so executor
     * tasks post MSG_ codes here to have listener callbacks run on that thread instead of the
     * executor thread.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    notifyDataLoaded();
                    break;
                case MSG_DATA_CHANGED:
                    notifyDataChanged();
                    break;
            }
        }
    };

    //网络收藏
    private LikeSongListRequest listRequest;
    private LoginHelper loginHelper;

    //网络收藏的歌曲列表
    private ArrayList<PlayerTask> likedSongs = new ArrayList<PlayerTask>();
    /**
     * Used as a set of the server-side liked ids for quick membership tests; the stored value is
     * always 0.
     */
    private Map<String, Integer> likedIds = new LinkedHashMap<>();

    public LikeSongTable(Context ctx) {
        context = ctx;
        dbManager = DbManager.getInstance(ctx);
        // One worker thread runs submitted tasks in submission order, so an insert or delete
        // submitted after loadAllSongs sees the loaded cache.
        executor = Executors.newSingleThreadExecutor();

        // Registration is what gives this object its database handle, through attachDatabase.
        openDatabase();

        loginHelper = LoginHelper.getInstance(ctx);
    }


    private void notifyDataChanged() {
        synchronized (listeners) {
            for (ILikeSongListener l : listeners) {
                if (l != null) {
                    l.onDataChanged();
                }
            }
        }
    }

    private void notifyDataLoaded() {
        synchronized (listeners) {
            for (ILikeSongListener l : listeners) {
                if (l != null) {
                    l.onDataLoaded();
                }
            }
        }
    }

    /**
     * Keeps the application context, so the singleton does not hold on to an Activity. With a null
     * context nothing is created and null comes back; once created, later context arguments are
     * ignored.
     */
    public static synchronized LikeSongTable getInstance(Context ctx) {
        if (instance == null) {
            if (ctx == null) {
                return null;
            }

            Context appContext = ctx.getApplicationContext();
            if (appContext == null) {
                return null;
            }

            instance = new LikeSongTable(appContext);
        }

        return instance;
    }

    /**
     * Returns the live likedSongs list itself, which likeSong, unlikeSong and refreshFromServer
     * keep changing; otherwise a fresh copy of the local cache, which is null until loadAllSongs
     * has finished.
     */
    public ArrayList<PlayerTask> getLikeSongs() {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return likedSongs;
        } else {
            return getCachedSongs();
        }
    }

    /**
     * Returns false when already attached. Otherwise success depends on attachDatabase having set
     * database by the time registerDbUser returns.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }

        dbManager.registerDbUser(TABLE_NAME, this);

        return database != null;
    }

    /**
     * Returns false with no database or while a load is in flight. When already loaded it calls
     * onDataLoaded at once on the caller's thread; otherwise the query runs on the executor and
     * onDataLoaded arrives through the handler.
     */
    public boolean loadAllSongs() {
        if (database == null) {
            return false;
        }

        if (loaded) {
            notifyDataLoaded();
            return true;
        }

        if (loading) {
            return false;
        }

        loading = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    try {
                        Cursor cursor = database.query(TABLE_NAME, null, "", new String[] {}, null, null, null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                PlayerTask task = new PlayerTask();
                                task.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                                task.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                                if (task.mSongName != null) {
                                    // Text columns are stored URL-encoded by toContentValues and
                                    // decoded back on read; a title "A B" is stored as "A+B" and
                                    // read as "A B".
                                    task.mSongName = URLDecoder.decode(task.mSongName);
                                }

                                task.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));
                                if (task.mAlbumUrl != null) {
                                    task.mAlbumUrl = URLDecoder.decode(task.mAlbumUrl);
                                }
                                task.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));
                                if (task.mSingerName != null) {
                                    task.mSingerName = URLDecoder.decode(task.mSingerName);
                                }

                                // A song already in the map keeps its existing object instead of
                                // being replaced by this freshly read copy.
                                if (!cachedSongs.containsKey(task.mSongId)) {
                                    cachedSongs.put(task.mSongId, task);
                                }
                            } while (cursor.moveToNext());
                        }

                        loaded = true;

                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing loading lets a later call retry; loaded stays false so lookups
                        // keep querying the table directly.
                        loading = false;
                    }
                }

                // Posted whether or not the query failed, so listeners always get onDataLoaded for
                // a submitted load.
                handler.sendEmptyMessageDelayed(MSG_DATA_LOADED, 0);
            }
        });

        return true;
    }

    /**
     * Each task is inserted on its own, with no transaction; with CONFLICT_NONE a task whose id
     * already exists fails and is logged, and the rest still go in.
     */
    public void insertSongs(final PlayerTask[] tasks, final boolean notify) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    for (PlayerTask t : tasks) {
                        try {
                            long rowID = database.insertWithOnConflict(TABLE_NAME, null, toContentValues(t),
                                    SQLiteDatabase.CONFLICT_NONE);

                            // insertWithOnConflict gives -1 when no row was written, so only rows
                            // actually stored reach the cache.
                            if (rowID > 0) {
                                cachedSongs.put(t.mSongId, t);
                            }
                        } catch (Exception e) {
                            LogUtil.error(Log.getStackTraceString(e));
                        }
                    }
                }
                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
                }
            }
        });
    }

    /**
     * Works only when hasBduss() is true and never touches the local table. The request is sent
     * and the in-memory lists change at once, without waiting for the server; the song goes to the
     * front of likedSongs. Liking the same id twice adds the task twice to likedSongs while
     * likedIds keeps one key.
     */
    public void likeSong(PlayerTask t, boolean bNotifyOnDataChange) {
        if (t == null) {
            return;
        }

        //先判断是否登陆了，如果登陆同步到服务器
        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        LikeSongRequest likeSongRequest = new LikeSongRequest();
        // The last argument is false here and true in unlikeSong; that is the only difference
        // between the two requests.
        likeSongRequest.sendLikeRequest(context,t.mSongId ,false);
        likedIds.put(t.mSongId, 0);
        likedSongs.add(0,t);

        if (bNotifyOnDataChange) {
            // Runs on the caller's thread, not through the handler.
            notifyDataChanged();
        }
    }

    /**
     * Runs on the caller's thread and waits for the database lock, so it can block while an
     * executor task holds it.
     */
    private PlayerTask loadSongFromDb(String songId) {
        if (database == null) {
            return null;
        }

        PlayerTask ret = null;

        synchronized (database) {
            try {
                Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ID + "=?", new String[]{songId},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    ret = cursorToTask(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same decoding as loadAllSongs. If reading a column throws, the partly filled task is
     * returned rather than null.
     */
    private PlayerTask cursorToTask(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        PlayerTask t = null;
        try {
            t = new PlayerTask();
            t.mSongId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            t.mSongName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            if (t.mSongName != null) {
                t.mSongName = URLDecoder.decode(t.mSongName);
            }

            t.mAlbumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));
            if (t.mAlbumUrl != null) {
                t.mAlbumUrl = URLDecoder.decode(t.mAlbumUrl);
            }
            t.mSingerName = cursor.getString(cursor.getColumnIndex(COLUMN_SINGER_NAME));
            if (t.mSingerName != null) {
                t.mSingerName = URLDecoder.decode(t.mSingerName);
            }
        } catch (Exception e) {
            LogUtil.error(Log.getStackTraceString(e));
        }

        return t;
    }

    //作为缓存使用
    public PlayerTask getSongById(String id) {
        // When hasBduss() is true the result is a new, empty PlayerTask that only marks presence;
        // its fields are not filled, so callers can test it only against null.
        if (loginHelper != null && loginHelper.hasBduss()) {
            if (likedIds.containsKey(id)) {
                PlayerTask task = new PlayerTask();
                return task;
            }
            return null;

        } else {
            if (loaded) {
                synchronized (database) {
                    if (cachedSongs.containsKey(id)) {
                        return cachedSongs.get(id);
                    }
                }

                return null;

            } else {
                // Before the first full load, each lookup queries the table directly on the
                // caller's thread.
                return loadSongFromDb(id);
            }
        }
    }

    //已登录且歌曲在网络收藏中时，返回一个空的PlayerTask作为标记
    public PlayerTask getRemoteLikedSong(String id) {
        if(loginHelper != null && loginHelper.hasBduss()) {
            if(likedIds.containsKey(id)) {
                PlayerTask task = new PlayerTask();
                return task;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Only the first equal listener is removed. The index i follows the iterator, and the loop
     * stops right after removing by index, so the iterator is never advanced on the changed list.
     */
    public void removeListener(ILikeSongListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                int i = 0;
                for (Iterator it = listeners.iterator(); it.hasNext(); ++i) {
                    ILikeSongListener l = (ILikeSongListener) it.next();
                    if (l.equals(listener)) {
                        listeners.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * All deletes share one transaction: if one throws, setTransactionSuccessful is skipped and
     * endTransaction rolls the table back, but entries already removed from cachedSongs are not
     * put back.
     */
    public void deleteSongs(final PlayerTask[] tasks, final boolean notify) {
        if (database == null || tasks == null || tasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (PlayerTask task : tasks) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[] { task.mSongId });
                            cachedSongs.remove(task.mSongId);
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        database.endTransaction();
                    }
                }
                if (notify) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_CHANGED, 0);
                }
            }
        });
    }

    /**
     * Mirrors likeSong: needs hasBduss(), sends the request and updates memory at once. Only the
     * first likedSongs entry with the same id is removed.
     */
    public void unlikeSong(PlayerTask t, boolean bNotifyOnDataChange) {
        if (t == null) {
            return;
        }

        if(loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        LikeSongRequest likeSongRequest = new LikeSongRequest();
        likeSongRequest.sendLikeRequest(context, t.mSongId, true);
        likedIds.remove(t.mSongId);
        for (PlayerTask task : likedSongs) {
            if(task.mSongId != null && task.mSongId.equals(t.mSongId)) {
                likedSongs.remove(task);
                // Removing from an ArrayList inside a for-each loop makes the next iteration throw
                // ConcurrentModificationException, so the loop has to stop here.
                break;
            }
        }


        if (bNotifyOnDataChange) {
            notifyDataChanged();
        }
    }

    /**
     * onDataLoaded follows loadAllSongs; onDataChanged follows inserts and deletes posted with
     * notify set, and like or unlike calls with their flag set; onRequestFinished follows each
     * server refresh, whether it succeeded or failed.
     */
    public interface ILikeSongListener {
        void onDataChanged();

        void onRequestFinished();

        void onDataLoaded();
    }

    //version 1 列 4个基础列
    private String createTableSql() {
        String sql = new String();
        sql += "CREATE TABLE IF NOT EXISTS ";
        sql += TABLE_NAME;
        sql += "(";
        sql += COLUMN_ID + " TEXT PRIMARY KEY, ";
        sql += COLUMN_TITLE + " TEXT, ";
        sql += COLUMN_ALBUM_URL + " TEXT, ";
        sql += COLUMN_SINGER_NAME + " TEXT, ";
        sql += "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql += "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT";
        sql += ")";

        return sql;
    }

    private String dropTableSql() {
        String sql = new String("DROP TABLE ") + TABLE_NAME;
        return sql;
    }

    /**
     * The id is stored as given; a null name, album URL or singer is stored as an empty string,
     * and the others URL-encoded.
     */
    private ContentValues toContentValues(PlayerTask t) {
        if (t == null) {
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, t.mSongId);
        cv.put(COLUMN_TITLE, t.mSongName != null ? URLEncoder.encode(t.mSongName) : "");
        cv.put(COLUMN_ALBUM_URL, t.mAlbumUrl != null ? URLEncoder.encode(t.mAlbumUrl) : "");
        cv.put(COLUMN_SINGER_NAME, t.mSingerName != null ? URLEncoder.encode(t.mSingerName) : "");

        return cv;
    }

    /**
     * Must run with the database lock held, as both callers do, and flags must contain at least
     * one of the three bits. Each handled bit is cleared, so ", " is added only while bits remain:
     * for flags 5 the title is written, flags becomes 4, a comma follows, then the singer, giving
     * "SET title='..', singername='..' WHERE id=?".
     */
    private void updateSongRow(final PlayerTask task, int flags) {
        if (database == null || task == null) {
            return;
        }

        // The bits of flags are cleared while the SQL is built, so the cache update below reads
        // this saved copy.
        final int originalFlags = flags;
        String sql = new String("UPDATE ") + TABLE_NAME;
        sql += " SET ";
        if ((flags & FLAG_TITLE) == FLAG_TITLE) {
            sql += COLUMN_TITLE + "=";
            // Values are put straight into the SQL text; URLEncoder turns a single quote into %27,
            // so the encoded value holds no quote that would end the literal.
            sql += task.mSongName != null && task.mSongName.length() > 0 ?
                    "'" + URLEncoder.encode(task.mSongName) + "'" : "''";
            flags &= (~FLAG_TITLE);
            if (flags != 0) {
                sql += ", ";
            }
        }
        if ((flags & FLAG_ALBUM_URL) == FLAG_ALBUM_URL) {
            sql += COLUMN_ALBUM_URL + "=";
            sql += task.mAlbumUrl != null && task.mAlbumUrl.length() > 0 ?
                    "'" + URLEncoder.encode(task.mAlbumUrl) + "'" : "''";
            flags &= (~FLAG_ALBUM_URL);
            if (flags != 0) {
                sql += ", ";
            }
        }
        if ((flags & FLAG_SINGER_NAME) == FLAG_SINGER_NAME) {
            sql += COLUMN_SINGER_NAME + "=";
            sql += task.mSingerName != null && task.mSingerName.length() > 0 ?
                    "'" + URLEncoder.encode(task.mSingerName) + "'" : "''";
            flags &= (~FLAG_SINGER_NAME);
            if (flags != 0) {
                sql += ", ";
            }
        }
        sql += " WHERE ";
        sql += COLUMN_ID + "=?";
        database.execSQL(sql, new Object[]{task.mSongId});

        // The cached fields follow the same flags.
        if (cachedSongs.containsKey(task.mSongId)) {
            PlayerTask cache = cachedSongs.get(task.mSongId);
            if ((originalFlags & FLAG_TITLE) == FLAG_TITLE) {
                cache.mSongName = task.mSongName;
            }
            if ((originalFlags & FLAG_ALBUM_URL) == FLAG_ALBUM_URL) {
                cache.mAlbumUrl = task.mAlbumUrl;
            }
            if ((originalFlags & FLAG_SINGER_NAME) == FLAG_SINGER_NAME) {
                cache.mSingerName = task.mSingerName;
            }
        }
    }

    /**
     * Unlike the other writes, this runs on the caller's thread and waits for the database lock.
     * No listener is told about the change.
     */
    public void updateSong(final PlayerTask task, int flags) {
        if (database == null || task == null) {
            return;
        }

        synchronized (database) {
            try {
                updateSongRow(task, flags);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * flags[i] goes with tasks[i], so the arrays must be the same length; a null task is skipped
     * but i still moves on so the pairs stay aligned. All rows change in one transaction, rolled
     * back if any throws, and no listener is notified.
     */
    public void updateSongsFlags(final PlayerTask[] tasks, final int[] flags) {
        if (database == null || tasks == null || tasks.length <= 0 || flags == null || flags.length != tasks.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        int i = 0;
                        for (PlayerTask task : tasks) {
                            if (task == null) {
                                i++;
                                continue;
                            }

                            updateSongRow(task, flags[i]);

                            i++;
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        database.endTransaction();
                    }
                }
            }
        });
    }

    /**
     * Does nothing, and calls no listener, unless hasBduss() is true. The request object and its
     * callback are made once and reused for every later refresh.
     */
    public void refreshFromServer() {
        //判断是否登陆了
        if(loginHelper != null && loginHelper.hasBduss()) {
            //请求列表
            if(listRequest == null) {
                listRequest = new LikeSongListRequest();
                listRequest.setListener(new LikeSongListRequest.RequestCallbackListener() {
                    @Override
                    public void onSongsLoaded(ArrayList<PlayerTask> songs) {
                        // Both collections are rebuilt from scratch, so songs no longer in the
                        // server list disappear locally.
                        likedIds.clear();
                        for(PlayerTask task: songs) {
                            likedIds.put(task.mSongId, 0);
                        }

                        likedSongs.clear();
                        likedSongs.addAll(songs);

                        notifyRequestFinished();
                    }

                    @Override
                    public void onError() {
                        notifyRequestFinished();
                    }
                });
            }
            listRequest.loadLikedSongs(context);
        }
    }

    private void notifyRequestFinished() {
        synchronized (listeners) {
            for (ILikeSongListener l : listeners) {
                if (l != null) {
                    l.onRequestFinished();
                }
            }
        }
    }

    @Override
    public void onCreate(String dbUserId) {
        // Uses the database field, so it depends on attachDatabase having run first.
        database.execSQL(createTableSql());
    }

    @Override
    public int attachDatabase(SQLiteDatabase db, String dbUserId) {
        database = db;
        return DB_VERSION;
    }

    @Override
    public void onUpgrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());
    }

    @Override
    public void onDowngrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());
    }

    /**
     * Null and listeners equal to one already registered are ignored, so each listener is called
     * once per event.
     */
    public void addListener(ILikeSongListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                for (ILikeSongListener l : listeners) {
                    if (l.equals(listener)) {
                        return;
                    }
                }

                listeners.add(listener);
            }
        }
    }

    /**
     * Returns a new list holding the cached songs in insertion order, or null before the first
     * load finishes. The copy is made under the database lock so the executor cannot change the
     * map during iteration.
     */
    public ArrayList<PlayerTask> getCachedSongs() {
        if (!loaded) {
            return null;
        }

        ArrayList<PlayerTask> ret = new ArrayList<PlayerTask>();
        synchronized (database) {
            try {
                for (Map.Entry<String, PlayerTask> entry : cachedSongs.entrySet()) {
                    ret.add(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    public interface IUploadInfoTableCallback {
        public void onResult(ArrayList<PlayerTask> tasks, int count);
    }
}
