/*
 * Keeps a user's favorite albums in two places: a local SQLite table mirrored in an in-memory
 * cache, and, when the user is logged in, a list fetched page by page from the server. The table
 * is attached through DbManager callbacks, and loadFromDatabase must fill the cache before
 * getCachedNodes or the cache path of getNodeById return anything. Inserts, deletes, batch updates
 * and the initial load run one at a time on a single background executor, which locks on the
 * database object. Their results reach listeners through a Handler. Server-side add, remove and
 * paging change favoriteIds and favoriteList directly and notify on the caller's thread.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.britenia.zanplayer.business.column.ShowDataNode;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.request.FavoriteAlbumListRequest;
import com.britenia.zanplayer.business.request.FavoriteAlbumRequest;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Descripion 喜欢的专辑表
 */

public class FavoriteAlbumTable implements DbManager.DbUser {
    public static final String TABLE_NAME = "favorite_album_table";

    /**
     * Bit flags that can be OR-ed to choose which columns updateNode writes; for example
     * FLAG_TITLE | FLAG_AUTHOR = 5 updates title and author but not url.
     */
    public static final int FLAG_TITLE = 1;
    public static final int FLAG_URL = 2;
    public static final int FLAG_AUTHOR = 4;

    public static final int SORT_DEFAULT = 1;
    public static final int ACTION_ADD = 1;
    public static final int ACTION_DELETE = 2;
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_AUTHOR = "author";
    /**
     * Server page size; a page with fewer items than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 20;

    private static FavoriteAlbumTable instance;
    private DbManager dbManager;
    private SQLiteDatabase database;
    private Context context;
    private FavoriteAlbumListRequest albumListRequest;
    /**
     * Albums read from or written to the local table, keyed by album id and kept in insertion
     * order; all access here is guarded by the database lock.
     */
    private Map<String, ShowDataNode> cachedAlbums = new LinkedHashMap<String, ShowDataNode>();
    /**
     * loading stops a second load from being queued while one is running; loaded switches
     * getNodeById and getCachedNodes from direct queries to the cache.
     */
    boolean loading = false;
    boolean loaded = false;

    /**
     * A single thread, so background database tasks run strictly in the order they were submitted.
     */
    private ExecutorService executor;
    private LinkedList<IFavoriteAlbumListener> listeners = new LinkedList<IFavoriteAlbumListener>();
    /**
     * Created with no looper argument, so per Android's Handler rules it posts to the thread that
     * constructed this table. Message 1 means the local load finished and 2 means local data
     * changed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    notifyDbLoaded();
                    break;
                }
                case 2: {
                    notifyDataChanged();
                    break;
                }
            }
        }
    };
    /**
     * Used as a set of favorite album ids for the logged-in user; the value is always 0 and only
     * membership is checked.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<String, Integer>();
    private ArrayList<ShowDataNode> favoriteList = new ArrayList<ShowDataNode>();
    /**
     * currentPage is the last page that loaded successfully, starting at 0, so the first
     * loadNextPage asks for page 1. requestPage is the page in flight, which the shared callback
     * reads.
     */
    private int currentPage = 0;
    private int requestPage = 0;
    private boolean hasMore = true;
    private boolean requesting = false;
    private LoginHelper loginHelper;

    /**
     * Opens, meaning registers, the database first, so database is set before the login helper is
     * fetched.
     */
    public FavoriteAlbumTable(Context context) {
        this.context = context;
        this.dbManager = DbManager.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        openDatabase();


        loginHelper = LoginHelper.getInstance(context);

    }

    // 获取实例
    public synchronized static FavoriteAlbumTable getInstance(Context context) {
        // Lazily creates the singleton from the application context so it holds no shorter-lived
        // context. A null context, or one with no application context, returns null until a later
        // call succeeds.
        if (instance == null) {
            if (context == null) {
                return null;
            }

            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                return null;
            }

            instance = new FavoriteAlbumTable(applicationContext);
        }

        return instance;
    }


    // 获取收藏的专辑列表
    public ArrayList<ShowDataNode> getFavoriteNodes() {
        // 如果没有登录, 直接返回本地的收藏列表
        if (loginHelper == null || !loginHelper.hasBduss()) {
            return getCachedNodes();
        }

        return favoriteList;
    }

    // 是否有更多
    public boolean hasMore() {
        return hasMore;
    }

    // 添加监听
    public void addListener(IFavoriteAlbumListener newListener) {
        // Ignores null and any listener equal to one already registered, so each listener is
        // notified at most once per event.
        if (newListener == null) {
            return;
        }
        synchronized (listeners) {
            for (IFavoriteAlbumListener item : listeners) {
                if (item.equals(newListener)) {
                    return;
                }
            }

            listeners.add(newListener);
        }
    }

    // 获取所有缓存的专辑列表
    public ArrayList<ShowDataNode> getCachedNodes() {
        // Returns null rather than an empty list while the cache is not loaded, so callers can
        // tell "not yet loaded" from "no favorites".
        if (!loaded) {
            return null;
        }

        ArrayList<ShowDataNode> list = new ArrayList<ShowDataNode>();

        synchronized (database) {

            try {
                for (Map.Entry<String, ShowDataNode> entry : cachedAlbums.entrySet()) {
                    list.add(entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Does nothing when logged out or while another page request is in flight, so at most one
     * request runs at a time.
     */
    private void loadPage(int page, boolean bForce) {
        if (loginHelper == null || !loginHelper.hasBduss()) {
            return;
        }

        if (requesting) {
            return;
        }

        requesting = true;
        requestPage = page;

        // The request object and its callback are built once and reused; the callback reads
        // requestPage at completion, which matches the page asked for because requesting blocks
        // overlapping calls.
        if (albumListRequest == null) {
            albumListRequest = new FavoriteAlbumListRequest();
            albumListRequest.setRequestListener(new FavoriteAlbumListRequest.RequestCallbackListener() {
                @Override
                public void onSuccess(ArrayList<ShowDataNode> result) {
                    // Page 1 is a refresh, so earlier results are dropped before the new ones are
                    // appended.
                    if (requestPage == 1) {
                        favoriteIds.clear();
                        favoriteList.clear();
                    }

                    for (ShowDataNode item : result) {
                        favoriteIds.put(item.albumId, 0);
                    }

                    favoriteList.addAll(result);
                    currentPage = requestPage;
                    // For example, 20 results leave hasMore true and 7 results make it false.
                    hasMore = (result.size() >= PAGE_SIZE);
                    requesting = false;

                    notifyPageLoaded();
                }

                @Override
                public void onFailure() {
                    // A failure keeps currentPage unchanged, so the next loadNextPage asks for the
                    // same page again; listeners still get onPageLoaded to stop any loading state.
                    requesting = false;

                    notifyPageLoaded();
                }
            });
        }


        albumListRequest.requestPage(context, page, PAGE_SIZE);
    }

    /**
     * Builds an UPDATE that sets only the flagged columns, URL-encoding values as toContentValues
     * does and writing '' for null or empty values, then mirrors the change into the cache entry
     * if one exists. Callers hold the database lock.
     */
    private void updateNode(final ShowDataNode f_node, final int f_flag) {
        if (database == null || f_node == null) {
            return;
        }

        String sSQL = new String("UPDATE " + TABLE_NAME + " SET ");

        // nFlag tracks which flagged columns are still to be written, so a comma is added only
        // when another column follows. With flag 5, title is written, nFlag becomes 4, a comma is
        // added, url is skipped, and author is written with no trailing comma.
        int nFlag = f_flag;
        if ((f_flag & FLAG_TITLE) == FLAG_TITLE) {
            sSQL += "title=" + ((f_node.albumName != null && f_node.albumName.length() > 0) ?
                    ("'" + URLEncoder.encode(f_node.albumName) + "'") : "''");
            nFlag &= ~FLAG_TITLE;
            if (nFlag != 0) {
                sSQL += ", ";
            }
        }

        if ((nFlag & FLAG_URL) == FLAG_URL) {
            sSQL += "url=" + ((f_node.coverUrl != null && f_node.coverUrl.length() > 0) ?
                    ("'" + URLEncoder.encode(f_node.coverUrl) + "'") : "''");
            nFlag &= ~FLAG_URL;
            if (nFlag != 0) {
                sSQL += ", ";
            }
        }

        if ((nFlag & FLAG_AUTHOR) == FLAG_AUTHOR) {
            sSQL += "author=" + ((f_node.singerName != null && f_node.singerName.length() > 0) ?
                    ("'" + URLEncoder.encode(f_node.singerName) + "'") : "''");
            nFlag &= ~FLAG_AUTHOR;
            if (nFlag != 0) {
                sSQL += ", ";
            }
        }

        sSQL += " WHERE ";

        sSQL += "id=?";

        // The id is bound as a parameter, while the column values are inlined into the SQL text.
        database.execSQL(sSQL, new Object[]{f_node.albumId});

        // Only albums already in the cache are updated in memory; the cache checks use the
        // original f_flag because nFlag has been cleared to zero by this point.
        if (cachedAlbums.containsKey(f_node.albumId)) {
            ShowDataNode album = cachedAlbums.get(f_node.albumId);
            if ((f_flag & FLAG_TITLE) == FLAG_TITLE) {
                album.albumName = f_node.albumName;
            }

            if ((f_flag & FLAG_URL) == FLAG_URL) {
                album.coverUrl = f_node.coverUrl;
            }

            if ((f_flag & FLAG_AUTHOR) == FLAG_AUTHOR) {
                album.singerName = f_node.singerName;
            }
        }
    }

    /**
     * Reverses the URL encoding applied on write. If a column read throws, the error is logged and
     * a partly filled node is still returned, not null.
     */
    private ShowDataNode cursorToNode(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ShowDataNode node = null;
        try {
            node = new ShowDataNode();

            node.albumId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));

            node.albumName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            if (node.albumName != null) {
                node.albumName = URLDecoder.decode(node.albumName);
            }

            node.coverUrl = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
            if (node.coverUrl != null) {
                node.coverUrl = URLDecoder.decode(node.coverUrl);
            }
            node.singerName = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
            if (node.singerName != null) {
                node.singerName = URLDecoder.decode(node.singerName);
            }
        } catch (Exception e) {
            LogUtil.error(Log.getStackTraceString(e));
        }

        return node;
    }

    /**
     * The id column is the primary key, so a second insert with the same album id conflicts.
     */
    private String buildCreateTableSql() {
        String sql = new String();
        sql = sql + "CREATE TABLE IF NOT EXISTS ";
        sql = sql + TABLE_NAME;
        sql = sql + "(";
        sql = sql + "id TEXT PRIMARY KEY, ";
        sql = sql + "title TEXT, ";
        sql = sql + "url TEXT, ";
        sql = sql + "author TEXT, ";
        sql = sql + "int1 INTEGER, " + "int2 INTEGER, " + "int3 INTEGER, " + "int4 INTEGER, " + "int5 INTEGER, ";
        sql = sql + "str1 TEXT, " + "str2 TEXT, " + "str3 TEXT, " + "str4 TEXT, " + "str5 TEXT";
        sql = sql + ")";

        return sql;
    }

    private String buildDropTableSql() {
        return "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Encodes text fields so they round-trip through cursorToNode's decoding; null fields are
     * stored as empty strings.
     */
    private ContentValues toContentValues(ShowDataNode item) {
        if (item == null) {
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, item.albumId);
        cv.put(COLUMN_TITLE, item.albumName != null ? URLEncoder.encode(item.albumName) : "");
        cv.put(COLUMN_URL, item.coverUrl != null ? URLEncoder.encode(item.coverUrl) : "");
        cv.put(COLUMN_AUTHOR, item.singerName != null ? URLEncoder.encode(item.singerName) : "");

        return cv;
    }

    private void notifyDataChanged() {
        // 通知监听器
        synchronized (listeners) {
            for (IFavoriteAlbumListener item : listeners) {
                if (item != null) {
                    item.onDataChanged();
                }
            }
        }
    }

    /**
     * Also called synchronously from loadFromDatabase when the cache is already loaded, so
     * listeners can get onDbLoaded on the caller's thread.
     */
    private void notifyDbLoaded() {
        // 通知监听器
        synchronized (listeners) {
            for (IFavoriteAlbumListener item : listeners) {
                if (item != null) {
                    item.onDbLoaded();
                }
            }
        }
    }

    private void notifyPageLoaded() {
        // 通知监听器
        synchronized (listeners) {
            for (IFavoriteAlbumListener item : listeners) {
                if (item != null) {
                    item.onPageLoaded();
                }
            }
        }
    }

    /**
     * Direct single-row lookup used before the cache is loaded; the cursor is closed on the normal
     * path whether or not a row matched.
     */
    private ShowDataNode queryNodeById(String album_id) {
        if (database == null) {
            return null;
        }

        ShowDataNode album = null;
        synchronized (database) {
            try {
                Cursor c = database.query(TABLE_NAME, null, "id=?", new String[]{album_id},
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    album = cursorToNode(c);
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return album;
    }

    /**
     * registerDbUser is expected to call back attachDatabase; the result is true only if that
     * callback has set database by the time registration returns. A second call returns false once
     * database is set.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }

        dbManager.registerDbUser("favorite_album_table", this);
        return database != null;
    }

    // 将数据库数据加载到内存
    public boolean loadFromDatabase() {
        if (database == null) {
            return false;
        }

        // Already loaded: notifies right away instead of reading the table again.
        if (loaded) {
            notifyDbLoaded();
            return true;
        }

        if (loading) {
            return false;
        }
        loading = true;

        // Reads every row into the cache on the executor. Ids already cached, for example from an
        // insert that ran first, keep their existing object.
        executor.submit(new Runnable() {
            @Override
            public void run() {


                synchronized (database) {
                    try {
                        Cursor c = database.query(TABLE_NAME, null, "", new String[]{}, null, null, null, null);
                        if (c != null && c.moveToFirst()) {

                            do {
                                ShowDataNode album = new ShowDataNode();
                                album.albumId = c.getString(c.getColumnIndex(COLUMN_ID));

                                album.albumName = c.getString(c.getColumnIndex(COLUMN_TITLE));
                                if (album.albumName != null) {
                                    album.albumName = URLDecoder.decode(album.albumName);
                                }

                                album.coverUrl = c.getString(c.getColumnIndex(COLUMN_URL));
                                if (album.coverUrl != null) {
                                    album.coverUrl = URLDecoder.decode(album.coverUrl);
                                }

                                album.singerName = c.getString(c.getColumnIndex(COLUMN_AUTHOR));
                                if (album.singerName != null) {
                                    album.singerName = URLDecoder.decode(album.singerName);
                                }

                                if (!cachedAlbums.containsKey(album.albumId)) {
                                    cachedAlbums.put(album.albumId, album);
                                }
                            } while (c.moveToNext());
                        }

                        loaded = true;
                        c.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed read clears loading so a later call can try again; loaded stays
                        // false.
                        loading = false;
                    }
                }

                // Message 1 is posted even after a failure, so listeners get onDbLoaded either way
                // and should check getCachedNodes for null.
                handler.sendEmptyMessageDelayed(1, 0);
            }
        });

        return true;
    }

    /**
     * Inserts each node in the background. An existing id makes that row's insert fail, either by
     * a caught exception or by a non-positive row id, and the cache is changed only for rows
     * actually written.
     */
    public void insertNodes(final ShowDataNode[] items, final boolean bNotifyOnDataChange) {
        if (database == null || items == null || items.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {

                synchronized (database) {
                    for (ShowDataNode item : items) {
                        try {
                            long rowId = database.insertWithOnConflict(TABLE_NAME, null, toContentValues(item), SQLiteDatabase.CONFLICT_NONE);
                            if (rowId > 0) {
                                cachedAlbums.put(item.albumId, item);
                            }
                        } catch (Exception e) {
                            LogUtil.error(Log.getStackTraceString(e));
                        }
                    }
                }

                if (bNotifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(2, 0);
                }
            }
        });
    }

    /**
     * Only acts when logged in. It sends the add request and updates the in-memory list at once,
     * newest first, without waiting for the server and without touching the local table.
     */
    public void addFavorite(ShowDataNode album, final boolean bNotifyOnDataChange) {
        if (album == null) {
            return;
        }

        if (loginHelper != null && loginHelper.hasBduss()) {
            FavoriteAlbumRequest request = new FavoriteAlbumRequest();
            request.requestFavoriteAlbum(context, album.albumId, false);
            favoriteIds.put(album.albumId, 0);
            favoriteList.add(0, album);

            if (bNotifyOnDataChange) {
                notifyDataChanged();
            }
        }
    }

    // 加载下一页
    public boolean loadNextPage() {
        // Refuses when the last page was short or a request is still running; true only means a
        // request was started.
        if (!hasMore || requesting) {
            return false;
        }

        loadPage(currentPage + 1, false);
        return true;
    }

    // 查找
    public ShowDataNode getNodeById(String album_id) {
        // Once loaded, the cache is the only source, so an id missing from it gives null without
        // querying the table.
        if (loaded) {
            synchronized (database) {
                if (cachedAlbums.containsKey(album_id)) {
                    return cachedAlbums.get(album_id);
                }

                return null;
            }
        }

        return queryNodeById(album_id);
    }

    // 查找收藏
    public ShowDataNode findFavoriteStub(String album_id) {
        if (loginHelper != null && loginHelper.hasBduss()) {
            return (favoriteIds.containsKey(album_id))?(new ShowDataNode()):(null);
        }

        return null;
    }

    // 移除监听
    public void removeListener(IFavoriteAlbumListener oldListener) {
        if (oldListener == null) {
            return;
        }
        synchronized (listeners) {
            // Returns immediately after removing, so the loop never continues over the list it has
            // just changed.
            int i = 0;
            for (IFavoriteAlbumListener item : listeners) {
                if (item.equals(oldListener)) {
                    listeners.remove(i);
                    return;
                }

                i++;
            }
        }
    }

    // 删除数据
    public void deleteNodes(final ShowDataNode[] items, final boolean bNotifyOnDataChange) {
        if (database == null || items == null || items.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {

                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (ShowDataNode item : items) {
                            database.delete(TABLE_NAME,
                                    COLUMN_ID + "=?", new String[]{item.albumId});
                            cachedAlbums.remove(item.albumId);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        database.endTransaction();
                    }
                }

                if (bNotifyOnDataChange) {
                    handler.sendEmptyMessageDelayed(2, 0);
                }
            }
        });
    }

    // 移除收藏
    public void removeFavorite(ShowDataNode album, final boolean bNotifyOnDataChange) {
        if (album == null) {
            return;
        }

        if (loginHelper != null && loginHelper.hasBduss()) {
            FavoriteAlbumRequest request = new FavoriteAlbumRequest();
            request.requestFavoriteAlbum(context, album.albumId, true);
            favoriteIds.remove(album.albumId);

            // Removes only the first matching entry, and the break ends iteration right after the
            // list is modified.
            for (ShowDataNode item : favoriteList) {
                if (item.albumId != null && item.albumId.equals(album.albumId)) {
                    favoriteList.remove(item);
                    break;
                }
            }

            if (bNotifyOnDataChange) {
                notifyDataChanged();
            }
        }
    }

    // 刷新
    public void refresh() {
        // Requests page 1, which clears the current favorites when it succeeds; it is skipped if a
        // request is already running.
        loadPage(1, true);
    }

    // 更新专辑数据
    public void updateNodes(final ShowDataNode[] items, final int[] flags) {
        if (database == null || items == null || items.length <= 0 ||
                flags == null || flags.length != items.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {

                synchronized (database) {
                    int i = 0;
                    database.beginTransaction();
                    try {
                        for (ShowDataNode item : items) {
                            // A null item still advances i so later items keep their matching
                            // flag.
                            if (item == null) {
                                i++;
                                continue;
                            }

                            updateNode(item, flags[i]);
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

    //////////////////////////////////////////////////////////////////////////////////////////
    // 实现接口DbUser
    @Override
    public void onUpgrade(String dbUserId, int oldVersion, int newVersion) {
        // Dropping and recreating the table on a version change discards all stored favorites; the
        // same happens on a downgrade.
        database.execSQL(this.buildDropTableSql());
        database.execSQL(this.buildCreateTableSql());
    }

    @Override
    public void onDowngrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(this.buildDropTableSql());
        database.execSQL(this.buildCreateTableSql());
    }

    @Override
    public int attachDatabase(SQLiteDatabase db, String dbUserId) {
        // Stores the handle every other method relies on; until this runs, the database-backed
        // methods return early or do nothing.
        database = db;
        return 1;
    }

    @Override
    public void onCreate(String dbUserId) {
        database.execSQL(this.buildCreateTableSql());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // 接口相关定义
    public interface IUploadInfoTableCallback {
        /**
         * 请求到数据后的回调
         */
        public void onNodesReceived(ArrayList<ShowDataNode> nodes, int sort_mode);
    }

    /**
     * Unlike updateNodes, this runs on the caller's thread, holding the database lock, and logs
     * any failure instead of throwing.
     */
    public void updateFavorite(final ShowDataNode f_node, final int f_flag) {
        if (database == null || f_node == null) {
            return;
        }

        synchronized (database) {
            try {
                updateNode(f_node, f_flag);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * onDataChanged follows local inserts or deletes, through the Handler, and add or remove of
     * server favorites, directly. onPageLoaded follows each page request, whether it succeeds or
     * fails. onDbLoaded follows loadFromDatabase.
     */
    public interface IFavoriteAlbumListener {
        void onDataChanged();
        void onPageLoaded();
        void onDbLoaded();
    }
}
