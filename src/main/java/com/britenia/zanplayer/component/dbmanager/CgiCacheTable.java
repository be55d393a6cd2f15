/*
 * Stores cached CGI JSON responses in an SQLite table keyed by MD5 and registers with DbManager,
 * which hands over the shared database and drives create, upgrade and downgrade. Reads, batch
 * inserts, deletes and updates run on a single-thread executor and lock on the database object, so
 * they run one at a time in submission order. The single-node update runs on the caller's thread
 * under the same lock. A key index in memory is filled in the background with at most 301 recent
 * keys and kept current by inserts and deletes; once keysLoaded is set, containsMd5 and
 * getNodeAsync can answer misses without a query. URL and JSON text are URL-encoded on write and
 * decoded on read.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// CGI缓存表
public class CgiCacheTable implements DbManager.DbUser {
    public static final String  TABLE_NAME      = "cgi_cache_table";   // 表名

    public static final String  COLUMN_MD5      = "md5";
    public static final String  COLUMN_URL      = "url";
    public static final String  COLUMN_JSON     = "json";
    public static final String  COLUMN_CREATE_TIME      = "create_time";

    /**
     * Bit flags that choose columns in updateNode; FLAG_URL_ALIAS and FLAG_URL share bit 1, so
     * either one selects the URL column.
     */
    public static final int      FLAG_URL_ALIAS    = 1;
    public static final int      FLAG_URL          = 1;
    public static final int      FLAG_JSON         = 1 << 1;
    public static final int      FLAG_CREATE_TIME  = 1 << 2;

    private static CgiCacheTable instance = null; // 单实例

    private SQLiteDatabase database = null; // 数据库对象
    private DbManager      dbManager = null;
    private ExecutorService executor = null;

    /**
     * Keys are MD5 values and every stored value is 0, so only presence matters; the synchronized
     * wrapper covers access from both the executor and caller threads.
     */
    private Map<String, Integer> keyIndex = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    /**
     * Set only after the background load finishes; until then containsMd5 returns false and
     * getNodeAsync always queries the database.
     */
    boolean keysLoaded = false;

    // 构造函数
    public CgiCacheTable(Context context){
        // The order matters: registerTable makes DbManager call attachDatabase synchronously, so
        // database is set before loadExistingKeys, which returns false without loading when
        // database is null.
        dbManager = DbManager.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
        registerTable();
        loadExistingKeys();
    }

    // 生成创建表的sql语句
    private String buildCreateTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(new String());
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_NAME);
        sql.append("(");
        sql.append(COLUMN_MD5 + " TEXT PRIMARY KEY, ");
        sql.append(COLUMN_URL + " TEXT, ");
        sql.append(COLUMN_JSON + " TEXT, ");
        sql.append(COLUMN_CREATE_TIME  + " INTEGER, ");
        // Spare int and str columns exist in the schema, but neither toContentValues nor
        // updateNode writes any of them.
        sql.append("int1 INTEGER, int2 INTEGER, int3 INTEGER, int4 INTEGER, int5 INTEGER, ");
        sql.append("str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT");
        sql.append(")");
        return sql.toString();
    }

    // 生成删除表的sql语句
    private String buildDropTableSql(){
        StringBuilder sql = new StringBuilder();
        sql.append("DROP").append(" TABLE ");
        sql.append(TABLE_NAME);
        return sql.toString();
    }

    // 将节点转为ContentValues
    private ContentValues toContentValues(CgiCacheNode node) {
        if (null == node) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_MD5, node.md5);
        // Null text is stored as an empty string, not SQL NULL; the one-argument URLEncoder.encode
        // uses the platform default encoding.
        values.put(COLUMN_URL, node.url != null ? URLEncoder.encode(node.url) : "");
        values.put(COLUMN_JSON, node.json != null ? URLEncoder.encode(node.json) : "");
        values.put(COLUMN_CREATE_TIME, node.createTime);
        return values;
    }

    // 加载已有的key用来快速判定key是否存在
    private boolean loadExistingKeys() {
        if (null == database) {
            return false;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    Cursor cursor = null;
                    try {
                        // Rows are read newest first by create_time, so the keys kept are the most
                        // recent ones.
                        cursor = database.query(TABLE_NAME, null, "", new String[]{}, null, null, COLUMN_CREATE_TIME + " DESC", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int size = 0; // 最多缓存最近300个key
                            do {
                                String md5 = cursor.getString(cursor.getColumnIndex(COLUMN_MD5));
                                if (!keyIndex.containsKey(md5)) {
                                    keyIndex.put(md5, 0);
                                }
                                // The check follows the put, so 301 keys are loaded before the
                                // loop breaks.
                                if (++size > 300) {
                                    break;
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        // Reached only if the query succeeds; on an exception keysLoaded stays
                        // false and containsMd5 keeps returning false for every key.
                        keysLoaded = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return true;
    }

    // 获得单实例对象
    public static synchronized CgiCacheTable getInstance(Context context) {
        if (null == instance) {
            instance = new CgiCacheTable(context);
        }
        return instance;
    }

    // Cursor转为CgiCacheNode
    private CgiCacheNode cursorToNode(Cursor c) {
        if (null == c) {
            return null;
        }

        CgiCacheNode node = null;
        try {
            node = new CgiCacheNode();
            node.md5 = c.getString(c.getColumnIndex(COLUMN_MD5));
            node.url = c.getString(c.getColumnIndex(COLUMN_URL));
            node.json = c.getString(c.getColumnIndex(COLUMN_JSON));
            node.createTime = c.getLong(c.getColumnIndex(COLUMN_CREATE_TIME));

            // Decoding undoes the URL encoding used on insert and update; empty stored strings
            // decode to empty strings, not null.
            node.url = node.url == null ? null : URLDecoder.decode(node.url);
            node.json = node.json == null ? null : URLDecoder.decode(node.json);
        } catch (Exception e) {
            LogUtil.error(Log.getStackTraceString(e));
        }

        return node;
    }

    // 升版本，直接删除表重建
    @Override
    public void onUpgrade(String dbUserId, int oldVersion, int newVersion) {
        // Any version change discards all cached rows by dropping and recreating the table;
        // DbManager calls this while registering the table.
        database.execSQL(buildDropTableSql());
        database.execSQL(buildCreateTableSql());
    }

    // 降版本，直接删除表重建
    @Override
    public void onDowngrade(String dbUserId, int oldVersion, int newVersion) {
        database.execSQL(buildDropTableSql());
        database.execSQL(buildCreateTableSql());
    }

    // 绑定数据库
    @Override
    public int attachDatabase(SQLiteDatabase database, String dbUserId) {
        // DbManager.registerDbUser calls this before onCreate, onUpgrade or onDowngrade, so
        // database is set when they run; the returned version is compared with the stored one.
        this.database = database;
        return DbManager.DB_VERSION;
    }

    // 首次创建表
    @Override
    public void onCreate(String dbUserId) {
        database.execSQL(buildCreateTableSql());
    }

    // 更新节点(通过主键进行更新)
    public void update(final CgiCacheNode node, final int flags) {
        // Runs on the caller's thread and blocks while an executor task holds the database lock;
        // errors are logged, not thrown, and keyIndex is not touched.
        if (null == database || null == node) {
            return;
        }

        synchronized (database) {
            try {
                updateNode(node, flags);
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    // 更新节点(通过主键进行更新)
    private void updateNode(final CgiCacheNode node, final int flags) {
        if (null == database || null == node) {
            return;
        }

        // Adds SET clauses in the order URL, JSON, create_time; clearing each handled bit shows
        // whether more follow and need a comma. Example: flags 5 (URL and create_time) adds url,
        // then a comma because bit 4 is left, skips JSON, then adds create_time with no trailing
        // comma.
        int f = flags;
        String sql = new String("UPDATE " + TABLE_NAME + " SET ");

        if ((f & FLAG_URL) == FLAG_URL) {
            // Values are URL-encoded and then quoted into the SQL text, while only md5 is bound as
            // a parameter; URLEncoder turns a single quote into %27.
            sql += COLUMN_URL + "=" + ((null != node.url && node.url.length() > 0 ? "'" + URLEncoder.encode(node.url) + "'" : "''"));
            f &= ~(FLAG_URL);
            if (0 != f) {
                sql += ", ";
            }
        }

        if ((f & FLAG_JSON) == FLAG_JSON) {
            sql += COLUMN_JSON + "=" + ((null != node.json && node.json.length() > 0 ? "'" + URLEncoder.encode(node.json) + "'" : "''"));
            f &= ~(FLAG_JSON);
            if (0 != f) {
                sql += ", ";
            }
        }

        if ((f & FLAG_CREATE_TIME) == FLAG_CREATE_TIME) {
            sql += COLUMN_CREATE_TIME + "=" + Long.toString(node.createTime);
            f &= ~(FLAG_CREATE_TIME);
            if (0 != f) {
                sql += ", ";
            }
        }

        sql += " WHERE ";

        sql += (COLUMN_MD5 + "=?");

        database.execSQL(sql, new Object[]{node.md5});
    }

    // 注册表
    public boolean registerTable() {
        // Returns false if a database is already attached; otherwise registration attaches it
        // synchronously and the result tells whether database is now set.
        if (null != database) {
            return false;
        }
        dbManager.registerDbUser(CgiCacheTable.TABLE_NAME, this);
        return null != database;
    }

    // 批量插入
    public void insertNodes(final CgiCacheNode[] nodes) {
        if (null == database || null == nodes || nodes.length <= 0) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    for (CgiCacheNode node : nodes) {
                        try {
                            // Nodes are inserted one by one with no transaction; a duplicate md5
                            // fails that node only, failures are logged and the loop goes on, and
                            // a key is indexed only for a positive row id.
                            long result = database.insertWithOnConflict(
                                    TABLE_NAME, null, toContentValues(node), SQLiteDatabase.CONFLICT_NONE);
                            if (result > 0L) {
                                keyIndex.put(node.md5, 0);
                            }
                        } catch (Exception e) {
                            LogUtil.error(Log.getStackTraceString(e));
                        }
                    }
                }
            }
        });
    }

    // md5对应的缓存是否存在
    public boolean containsMd5(final String md5) {
        // Answers from memory only: false before the keys are loaded, and false for keys beyond
        // the 301 loaded at start unless inserted since.
        return keysLoaded && keyIndex.containsKey(md5);
    }

    // 通过md5异步获取节点
    public boolean getNodeAsync(final String url, final ICgiCacheTableCallback callback) {
        if (null == database || null == callback || null == url || url.length() == 0) {
            return false;
        }

        // The argument is matched against the md5 keys both here and in the query; on an index
        // miss the callback gets null on the caller's thread and false is returned.
        if (keysLoaded && !keyIndex.containsKey(url)) {
            callback.onResult(null);
            return false;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                CgiCacheNode node = null;
                synchronized (database) {
                    Cursor cursor = null;
                    try {
                        cursor = database.query(TABLE_NAME, null, COLUMN_MD5 + "=?", new String[]{url}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            node = cursorToNode(cursor);
                            cursor.close();
                        } else if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The callback runs on the executor thread outside the database lock; node is null
                // when no row matches or the query fails.
                callback.onResult(node);
            }
        });

        return true;
    }

    // 批量删除
    public void deleteNodes(final CgiCacheNode[] nodes) {
        if (null == database || null == nodes || nodes.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    // All deletes in one transaction; an exception skips setTransactionSuccessful,
                    // so endTransaction rolls the batch back.
                    database.beginTransaction();
                    try {
                        for (CgiCacheNode node : nodes) {
                            database.delete(TABLE_NAME, COLUMN_MD5 + "=?", new String[]{node.md5});
                            keyIndex.remove(node.md5);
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

    // 批量更新(第i个nodes和第i个flags一一对应)
    public void updateNodes(final CgiCacheNode[] nodes, final int[] flags) {
        if (null == database || null == nodes || nodes.length <= 0 || null == flags || flags.length != nodes.length) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        // index advances for null nodes too, so flags[i] always stays paired with
                        // nodes[i].
                        int index = 0;
                        for (CgiCacheNode node : nodes) {
                            if (null == node) {
                                ++index;
                                continue;
                            }
                            updateNode(node, flags[index]);
                            ++index;
                        }

                        // One transaction for the whole batch; an exception from any updateNode
                        // call rolls back all of the updates.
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
     * Receives the result of getNodeAsync: on the caller's thread for an index miss, otherwise on
     * the executor thread, with null when nothing was found.
     */
    public interface ICgiCacheTableCallback {
        void onResult(CgiCacheNode node);
    }
}
