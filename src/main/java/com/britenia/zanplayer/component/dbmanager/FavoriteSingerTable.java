/*
 * Keeps the user's favorite singers in two forms: a local SQLite table mirrored by an in-memory
 * cache, and, while the user is logged in (hasBduss), a server list fetched in pages into nodeList
 * and favoriteIds. Database work is queued on a single-thread executor and holds the database
 * lock, and it reports completion by posting to the handler, which calls the listeners. The
 * database must first be attached through the DbManager callbacks, and loadFromDatabase must
 * finish before getCachedNodes returns data or getNodeById reads from the cache. refresh loads
 * page 1 and loadNextPage asks for the next page while hasMore holds, with only one request in
 * flight at a time.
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
import com.britenia.zanplayer.business.request.FavoriteSingerListRequest;
import com.britenia.zanplayer.business.request.FavoriteSingerRequest;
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

/**
 * Registered with DbManager under TABLE_NAME; the DbUser callbacks at the end receive the
 * SQLiteDatabase and create or rebuild the table.
 */
public class FavoriteSingerTable implements DbManager.DbUser {

    // Message ID
    public static final int MSG_DATA_LOADED = 1;
    /**
     * Also posted after deleteNodes, so a removal reaches listeners as onDataInserted.
     */
    public static final int MSG_DATA_INSERTED = 2;

    // table column names
    public static final String TABLE_NAME = "favorite_singer_table";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_ALBUM_TOTAL = "album_total";

    // column masks for updates

    public static final int FLAG_TITLE = 1;
    public static final int FLAG_URL = 2;
    public static final int FLAG_ALBUM_TOTAL = 4;

    public static final int MODE_DEFAULT = 1;

    private SQLiteDatabase database;
    /**
     * Keyed by singerId and guarded by synchronizing on database; insertion order makes
     * getCachedNodes return rows in the order they were loaded or inserted.
     */
    private Map<String, ShowDataNode> singerCache = new LinkedHashMap<>();

    /**
     * loading stops a second background load from being queued; once loaded is set, getNodeById
     * and getCachedNodes serve from singerCache instead of the database.
     */
    boolean loading = false;
    boolean loaded = false;
    private DbManager dbManager;
    private ExecutorService executor;

    /**
     * Guarded by its own lock; addListener keeps equal listeners from being registered twice.
     */
    private LinkedList<IFavoriteSingerListener> listeners = new LinkedList<IFavoriteSingerListener>();

    private static FavoriteSingerTable sInstance;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the table, so
     * messages posted from the executor reach listeners on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_LOADED:
                    notifyDataLoaded();
                    break;
                case MSG_DATA_INSERTED:
                    notifyDataInserted();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Server-side state, touched only while logged in: keys are favorite singer ids (values always
     * 0) used for membership tests, and nodeList holds the fetched nodes in display order.
     */
    private Map<String, Integer> favoriteIds = new LinkedHashMap<>();
    private ArrayList<ShowDataNode> nodeList = new ArrayList<>();
    private FavoriteSingerListRequest listRequest;

    private static final int PAGE_SIZE = 20;

    private Context context;
    /**
     * currentPage is the last page that loaded successfully (0 before any), requestedPage is the
     * page of the request in flight, hasMore turns false after a short page, and requesting blocks
     * overlapping requests.
     */
    private int currentPage = 0;
    private int requestedPage = 0;
    private boolean hasMore = true;
    private boolean requesting = false;
    private LoginHelper loginHelper;

    public interface IUploadInfoTableCallback {
        void onUploadResult(ArrayList<ShowDataNode> iarg, int uploadResult);
    }

    public interface IFavoriteSingerListener {
        public void onDataInserted();
        public void onDataLoaded();
        public void onLoadFinished();
    }

    /**
     * Lazily builds the single instance from the application context; returns null while no
     * instance exists and context is null, and ignores the argument once the instance is built.
     */
    public static synchronized FavoriteSingerTable getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return null;
            }
            context = context.getApplicationContext();
            if (context == null) {
                return null;
            }
            sInstance = new FavoriteSingerTable(context);
        }

        return sInstance;
    }

    public FavoriteSingerTable(Context context) {
        this.context = context;
        dbManager = DbManager.getInstance(context);
        // One worker thread runs database jobs in submission order, so an insert queued after
        // loadFromDatabase runs after the full load.
        executor = Executors.newSingleThreadExecutor();
        openDatabase();
        loginHelper = LoginHelper.getInstance(context);
    }

    /**
     * Returns false when a database is already attached; otherwise it registers and reports
     * whether attachDatabase, the only place database is set, ran during registration.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }
        dbManager.registerDbUser(TABLE_NAME, this);
        return database != null;
    }

    /**
     * Read path for getNodeById before the cache is loaded; yields null with no database, no
     * matching row or an exception, and the cursor is closed in every case.
     */
    private ShowDataNode queryNodeById(String id) {
        if (database == null) {
            return null;
        }

        synchronized (database) {
            Cursor cursor = null;
            try {
                cursor = database.query(TABLE_NAME, null, COLUMN_ID + "=?", new String[]{id}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ShowDataNode node = readNode(cursor);
                        return node;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Title and url are stored URL-encoded, so they are decoded here; if a column read throws, the
     * partly filled node is returned rather than null.
     */
    private ShowDataNode readNode(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ShowDataNode node = null;
        try {
            node = new ShowDataNode();
            node.singerId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            node.singerName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            if (node.singerName != null) {
                node.singerName = URLDecoder.decode(node.singerName);
            }
            node.singerImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
            if (node.singerImageUrl != null) {
                node.singerImageUrl = URLDecoder.decode(node.singerImageUrl);
            }

            node.albumsTotal = cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUM_TOTAL));

        } catch (Exception e) {
            LogUtil.error(Log.getStackTraceString(e));
        }

        return node;
    }

    /**
     * Does nothing while logged out or while a request is in flight; isRefresh is not read.
     */
    private void loadPage(int page, boolean isRefresh){
        if (loginHelper == null || !loginHelper.hasBduss()) return;
        if (requesting) return;
        requesting = true;
        requestedPage = page;
        // The callback is built once and reused, so it reads requestedPage at response time to
        // learn which page arrived.
        if (listRequest == null){
            listRequest = new FavoriteSingerListRequest();
            listRequest.setRequestListener(new FavoriteSingerListRequest.RequestCallbackListener() {
                @Override
                public void onSuccess(ArrayList<ShowDataNode> tasks) {
                    // Page 1 replaces all previous server data, as refresh needs; any later page
                    // is appended to it.
                    if (requestedPage == 1){
                        favoriteIds.clear();
                        nodeList.clear();
                    }
                    for (ShowDataNode node : tasks){
                        favoriteIds.put(node.singerId,0);
                    }
                    nodeList.addAll(tasks);
                    currentPage = requestedPage;
                    // With PAGE_SIZE 20, a page of 20 items leaves hasMore true, while a page of 7
                    // sets it false and loadNextPage stops asking.
                    hasMore = tasks.size() < PAGE_SIZE ? false : true;
                    requesting = false;

                    notifyLoadFinished();
                }

                @Override
                public void onFailure() {
                    // currentPage is left as it was, so the next loadNextPage asks for the same
                    // page again.
                    requesting = false;

                    notifyLoadFinished();
                }
            });
        }
        listRequest.requestPage(context, page, PAGE_SIZE);
    }

    /**
     * Builds an UPDATE naming only the columns whose bits are set, quotes URL-encoded text values,
     * writes '' for null or empty text, and binds the id as the sole argument; callers hold the
     * database lock.
     */
    private void updateNodeRow(ShowDataNode node, int flags) {
        if (database == null || node == null) {
            return;
        }

        // columns still to be written; flags itself is kept for the cache update
        int pendingFlags = flags;
        String sql = new String("UPDATE " + TABLE_NAME + " SET ");
        if ((pendingFlags & FLAG_TITLE) == FLAG_TITLE) {
            sql = sql + COLUMN_TITLE + "=" + (((node.singerName != null) && (node.singerName.length()) > 0) ? ("'" + URLEncoder.encode(node.singerName) + "'") : "''");
            pendingFlags = pendingFlags & (~FLAG_TITLE);
            if (pendingFlags != 0) {
                sql = sql + ", ";
            }
        }
        if ((pendingFlags & FLAG_URL) == FLAG_URL) {
            sql = sql + COLUMN_URL + "=" + (((node.singerImageUrl != null) && (node.singerImageUrl.length() > 0)) ? ("'" + URLEncoder.encode(node.singerImageUrl) + "'") : "''");
            pendingFlags = pendingFlags & (~FLAG_URL);
            if (pendingFlags != 0) {
                sql = sql + ", ";
            }
        }
        if ((pendingFlags & FLAG_ALBUM_TOTAL) == FLAG_ALBUM_TOTAL) {
            sql = sql + COLUMN_ALBUM_TOTAL + "=" + Long.toString(node.albumsTotal);
            if ((pendingFlags & (~FLAG_ALBUM_TOTAL)) != 0) {
                sql = sql + ", ";
            }
        }
        sql = sql + (" WHERE ");
        sql = sql + (COLUMN_ID + "=?");

        // Execute UPDATE SQL
        database.execSQL(sql, new Object[]{node.singerId});

        // Update cached node
        if (singerCache.containsKey(node.singerId)) {
            ShowDataNode cachedNode = singerCache.get(node.singerId);
            if ((flags & FLAG_TITLE) == FLAG_TITLE) {
                cachedNode.singerName = node.singerName;
            }
            if ((flags & FLAG_URL) == FLAG_URL) {
                cachedNode.singerImageUrl = node.singerImageUrl;
            }
            if ((flags & FLAG_ALBUM_TOTAL) == FLAG_ALBUM_TOTAL) {
                cachedNode.albumsTotal = node.albumsTotal;
            }
        }
    }

    /**
     * id is the TEXT primary key, so each singer has at most one row; int1..int5 and str1..str5
     * are never read or written by this class.
     */
    private String createTableSql() {
        String sql = new String();

        // build sentence to make database table by columns
        sql = sql + ("CREATE TABLE IF NOT EXISTS ");
        sql = sql + TABLE_NAME;
        sql = sql + "(";
        // id column is primary key
        sql = sql + COLUMN_ID + " TEXT PRIMARY KEY, ";
        sql = sql + COLUMN_TITLE + " TEXT, ";
        sql = sql + COLUMN_URL + " TEXT, ";

        sql = sql + COLUMN_ALBUM_TOTAL + " INTEGER, ";

        sql = sql + "int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ";
        sql = sql + "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";

        return sql;
    }

    /**
     * Paired with createTableSql to rebuild the table from scratch when the database version
     * changes.
     */
    private String dropTableSql() {
        String sql = new String();

        sql = sql + "DROP TABLE ";
        sql = sql + this.TABLE_NAME;

        return sql;
    }

    /**
     * Null title or url is stored as an empty string; both are URL-encoded so readNode and
     * loadFromDatabase can decode them.
     */
    private ContentValues toContentValues(ShowDataNode node) {
        if (node == null) {
            return null;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, node.singerId);
        cv.put(COLUMN_TITLE, (node.singerName != null) ? URLEncoder.encode(node.singerName) : "");
        cv.put(COLUMN_URL, node.singerImageUrl != null ? URLEncoder.encode(node.singerImageUrl) : "");
        cv.put(COLUMN_ALBUM_TOTAL, node.albumsTotal);

        return cv;
    }

    /**
     * These notifiers run on the handler thread when fed by messages, but on the caller's thread
     * when addFavorite or removeFavorite call them directly.
     */
    private void notifyDataInserted() {
        synchronized (listeners) {
            for (IFavoriteSingerListener listener : listeners) {
                if (listener != null) {
                    listener.onDataInserted();
                }
            }
        }
    }

    private void notifyDataLoaded() {
        synchronized (listeners) {
            for (IFavoriteSingerListener listener : listeners) {
                if (listener != null) {
                    listener.onDataLoaded();
                }
            }
        }
    }

    private void notifyLoadFinished() {
        synchronized (listeners) {
            for (IFavoriteSingerListener listener : listeners) {
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }
        }
    }

    public void addListener(IFavoriteSingerListener newListener) {
        if (newListener == null) {
            return;
        }

        boolean bFound = false;

        synchronized (listeners){
            for (IFavoriteSingerListener listener : listeners) {
                if(listener.equals(newListener)) {
                    bFound = true;
                    break;
                }
            }

            if(!bFound) {
                listeners.add(newListener);
            }
        }
    }

    /**
     * Returns null until loadFromDatabase has finished; otherwise a new list of the cached values,
     * copied under the database lock so an executor write cannot interleave.
     */
    public ArrayList<ShowDataNode> getCachedNodes() {
        if (!loaded) {
            return null;
        }

        ArrayList<ShowDataNode> nodes = new ArrayList<ShowDataNode>();

        synchronized (database) {
            try {
                Iterator it = singerCache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    nodes.add((ShowDataNode)pair.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nodes;
    }

    /**
     * While logged in this returns the same nodeList object that paging and add/removeFavorite
     * change; otherwise the cache snapshot, or null before the load.
     */
    public ArrayList<ShowDataNode> getNodes() {
        if (loginHelper != null && loginHelper.hasBduss()){
            return nodeList;
        } else {
            return getCachedNodes();
        }
    }

    public boolean hasMore(){
        return hasMore;
    }

    /**
     * Returns false with no database or while a load is running; if already loaded it notifies
     * listeners at once on the calling thread and returns true; otherwise it queues one full-table
     * read.
     */
    public boolean loadFromDatabase() {
        if (database == null) {
            return false;

        } else if (loaded) {
            notifyDataLoaded();
            return true;

        } else if (loading) {
            return false;

        } else {
            loading = true;

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (database) {
                        try {
                            // An empty selection with no arguments matches every row.
                            Cursor cursor = database.query(TABLE_NAME, null, "", new String[]{}, null, null, null, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        ShowDataNode node = new ShowDataNode();
                                        node.singerId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                                        node.singerName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                                        if (node.singerName != null) {
                                            node.singerName = URLDecoder.decode(node.singerName);
                                        }

                                        node.albumsTotal = cursor.getInt(cursor.getColumnIndex(COLUMN_ALBUM_TOTAL));
                                        node.singerImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                                        if (node.singerImageUrl != null) {
                                            node.singerImageUrl = URLDecoder.decode(node.singerImageUrl);
                                        }

                                        // An existing cache entry, for example one placed by an
                                        // insert that ran earlier, is kept rather than
                                        // overwritten.
                                        if (!singerCache.containsKey(node.singerId)) {
                                            singerCache.put(node.singerId, node);
                                        }

                                    } while (cursor.moveToNext());
                                }
                            }

                            // loaded is set only after the whole query completes; on an exception
                            // loading is reset so a later call can queue a new load.
                            loaded = true;
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            loading = false;
                        }
                    }
                    // Posted after both success and failure, so listeners get onDataLoaded either
                    // way and must check getCachedNodes.
                    handler.sendEmptyMessageDelayed(MSG_DATA_LOADED, 0);
                }
            });

            return true;
        }
    }

    /**
     * Rows are inserted one by one; a row is cached only when it gets a positive row id, and a
     * failure on one node is logged without stopping the rest.
     */
    public void insertNodes(final ShowDataNode[] nodes, final boolean needSendMessage) {
        if (database == null || nodes == null || nodes.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    for (ShowDataNode node : nodes) {
                        try {
                            long row = database.insertWithOnConflict(TABLE_NAME, null, toContentValues(node), SQLiteDatabase.CONFLICT_NONE);
                            if (row > 0) {
                                singerCache.put(node.singerId, node);
                            }
                        } catch (Exception e) {
                            LogUtil.error(Log.getStackTraceString(e));
                        }
                    }
                }

                // A single notification is posted after all nodes have been processed.
                if (needSendMessage) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_INSERTED, 0);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, unlike updateNodes, but under the same database
     * lock.
     */
    public void updateFavoriteNode(ShowDataNode node, int mask) {
        if (database == null || node == null) {
            return;
        }

        synchronized (database) {
            try {
                updateNodeRow(node, mask);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * masks[i] applies to nodes[i], so the arrays must be the same length or nothing happens.
     */
    public void updateNodes(final ShowDataNode[] nodes, final int[] masks) {
        if (database == null || nodes == null || nodes.length <= 0 || masks == null || masks.length != nodes.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        int i = 0;
                        for (ShowDataNode node : nodes) {
                            // A null node is skipped, but i still advances so later masks stay
                            // paired with their nodes.
                            if (node == null) {
                                i++;
                                continue;
                            }
                            updateNodeRow(node, masks[i]);
                            i++;
                        }

                        // Reached only if every row updated; an exception skips it, so
                        // endTransaction rolls back the whole batch.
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
     * Removes rows and cache entries in one transaction; a node that throws ends the loop and
     * rolls back the deletes.
     */
    public void deleteNodes(final ShowDataNode[] nodes, final boolean needSendMessage) {
        if (database == null || nodes == null || nodes.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (ShowDataNode node : nodes) {
                            database.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{node.singerId});
                            singerCache.remove(node.singerId);
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        database.endTransaction();
                    }
                }

                if (needSendMessage) {
                    handler.sendEmptyMessageDelayed(MSG_DATA_INSERTED, 0);
                }
            }
        });
    }

    /**
     * Only when logged in: sends the server request without waiting for its result and puts the
     * node at the front of nodeList straight away; the local table is not touched.
     */
    public void addFavorite(ShowDataNode node, boolean bNotifyOnDataChange){
        if (node == null) return;

        if(loginHelper!=null && loginHelper.hasBduss()) {
            FavoriteSingerRequest request = new FavoriteSingerRequest();
            request.requestFavorite(context,node.singerId,false);

            favoriteIds.put(node.singerId, 0);
            nodeList.add(0,node);
            if (bNotifyOnDataChange) {
                notifyDataInserted();
            }
        }
    }

    /**
     * Returns false when no pages remain or a request is running; otherwise asks for currentPage +
     * 1, e.g. page 3 after page 2 loaded.
     */
    public boolean loadNextPage(){
        if (!hasMore) return false;
        if (requesting) return false;
        loadPage(currentPage + 1, false);
        return true;
    }

    /**
     * After the load this reads only the cache and returns null for an unknown id; before it, each
     * call queries the database.
     */
    public ShowDataNode getNodeById(String id) {
        if (loaded) {
            synchronized (database) {
                if (singerCache.containsKey(id)) {
                    return singerCache.get(id);
                }
            }
            return null;
        } else {
            return queryNodeById(id);
        }
    }

    /**
     * A non-null result is an empty ShowDataNode that only marks the id as a server favorite; its
     * fields are not filled, so callers can only test it for null.
     */
    public ShowDataNode getFavorite(String singerId) {
        if (loginHelper!=null && loginHelper.hasBduss()) {
            if (favoriteIds.containsKey(singerId))
                return new ShowDataNode();
        }

        return null;
    }

    /**
     * Finds the index of the first equal listener, then removes by that index.
     */
    public void removeListener(IFavoriteSingerListener oldListener) {
        if (oldListener == null) {
            return;
        }

        synchronized (listeners) {
            boolean bFound = false;

            Iterator<IFavoriteSingerListener> iterator = listeners.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                if (iterator.next().equals(oldListener)) {
                    bFound = true;
                    break;
                }
                index++;
            }

            if (bFound) {
                listeners.remove(index);
            }
        }
    }

    /**
     * Mirrors addFavorite; the break right after removal ends the loop before it walks the changed
     * list, and listeners are told through onDataInserted.
     */
    public void removeFavorite(ShowDataNode node, boolean bNotifyOnDataChange){
        if (node == null) return;

        if (loginHelper!=null && loginHelper.hasBduss()) {
            FavoriteSingerRequest request = new FavoriteSingerRequest();
            request.requestFavorite(context,node.singerId,true);

            favoriteIds.remove(node.singerId);
            for (ShowDataNode showDataNode:nodeList) {
                if(showDataNode.singerId!=null && showDataNode.singerId.equals(node.singerId)) {
                    nodeList.remove(showDataNode);
                    break;
                }
            }

            if (bNotifyOnDataChange)
                notifyDataInserted();
        }
    }

    /**
     * Page 1 makes onSuccess clear favoriteIds and nodeList before adding the new page.
     */
    public void refresh() {
        loadPage(1, true);
    }

    /**
     * Any version change drops and recreates the table, discarding every stored row; singerCache
     * is not cleared here.
     */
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
     * The only place database is assigned; every other method checks or locks on it.
     */
    @Override
    public int attachDatabase(SQLiteDatabase db, String dbUserId) {
        database = db;
        return 1;
    }

    @Override
    public void onCreate(String dbUserId) {
        database.execSQL(createTableSql());
    }
}
