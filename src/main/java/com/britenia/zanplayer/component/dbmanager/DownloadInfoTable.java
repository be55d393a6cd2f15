/*
 * Stores download tasks in one SQLite table, turning each DownloadTask into a row whose text
 * fields are URL-encoded on write and decoded on read. The database handle arrives only through
 * attachDatabase, the DbManager.DbUser hook; openDatabase registers this table with DbManager to
 * obtain it, and onCreate/onDowngrade build or rebuild the schema. Every query, insert, delete and
 * update is queued on one single-thread executor and also synchronizes on the database object.
 * Jobs therefore run one at a time in the order submitted, and results arrive on that executor
 * thread. Updates pick columns per task with the *_FLAG bit masks, which DownloadInfoTableCacher
 * also uses to merge pending changes.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadInfoTable implements DbManager.DbUser {
    private DbManager dbManager;
    /**
     * Set only by attachDatabase. Every public operation returns early while it is null, and the
     * object is the lock that all queued jobs share.
     */
    private SQLiteDatabase database;
    /**
     * A single worker thread, so queued jobs never overlap and always run in the order they were
     * submitted.
     */
    private ExecutorService executor;
    private Context context;

    /**
     * Receives the rows from queryAllTasks on the executor thread. results is null and resultCount
     * is 0 when no row was read, either because the table is empty or because the query failed
     * before the first row.
     */
    public interface IDownloadInfoTableCallback {
        void onQueryResult(ArrayList<DownloadTask> results, int resultCount);
    }

    /**
     * Signalled by insertRecordsWithCallback once every insert has been tried, whether or not any
     * of them failed.
     */
    public interface IInsertFinishedCallback {
        void onFinished();
    }

    public static final String TABLE_NAME = "download_info_table";
    public static final String COLUMN_ID = "id";            // INTEGER PRIMARY KEY
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_TOTAL_SIZE = "total_size";
    public static final String COLUMN_DOWNLOADED_SIZE = "downloaded_size";
    public static final String COLUMN_SAVE_FILENAME = "save_filename";
    /**
     * The generic int1 and int2 columns carry DownloadTask.state and DownloadTask.noDownFlag; see
     * toContentValues and queryAllTasks.
     */
    public static final String COLUMN_INT1 = "int1";
    public static final String COLUMN_SONG_ID = "song_id";
    public static final String COLUMN_ALBUM_URL = "album_url";
    public static final String COLUMN_ALBUM_NAME = "album_name";
    public static final String COLUMN_AUTHOR_NAME = "author_name";
    public static final String COLUMN_INT2 = "int2";
    /**
     * Bit masks that select columns for updateRecords and the cacher. Each selects one column, so
     * they can be ORed together, e.g. TOTAL_SIZE_FLAG | DOWNLOADED_SIZE_FLAG is 4 | 8 = 12.
     */
    public static final int BASE_FLAG         = 0x0001;
    public static final int URL_FLAG          = BASE_FLAG << 0;
    public static final int TOTAL_SIZE_FLAG   = BASE_FLAG << 2;
    public static final int DOWNLOADED_SIZE_FLAG = BASE_FLAG << 3;
    public static final int SAVE_FILENAME_FLAG = BASE_FLAG << 4;
    public static final int KEY_FLAG              = BASE_FLAG << 5;
    public static final int INT1_FLAG             = BASE_FLAG << 6;
    public static final int SONG_ID_FLAG             = BASE_FLAG << 7;
    public static final int ALBUM_URL_FLAG             = BASE_FLAG << 8;
    public static final int ALBUM_NAME_FLAG             = BASE_FLAG << 9;
    public static final int AUTHOR_NAME_FLAG             = BASE_FLAG << 10;
    public static final int INT2_FLAG = BASE_FLAG << 11;

    /**
     * Sets up only the DbManager reference and the executor. No database is available until
     * openDatabase has led to attachDatabase.
     */
    public DownloadInfoTable(Context context) {
        this.context = context;
        this.dbManager = DbManager.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Maps every column except id, for a full-row insert. Text fields are URL-encoded with the
     * platform default charset, e.g. "a b/c" becomes "a+b%2Fc". A null text field is stored as "",
     * so it reads back as "" rather than null. Returns null for a null task.
     */
    private ContentValues toContentValues(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        if (downloadTask.taskKey != null) {
            values.put(COLUMN_KEY, URLEncoder.encode(downloadTask.taskKey));
        } else {
            values.put(COLUMN_KEY, "");
        }

        if (downloadTask.url != null) {
            values.put(COLUMN_URL, URLEncoder.encode(downloadTask.url));
        } else {
            values.put(COLUMN_URL, "");
        }

        if (downloadTask.savePath != null) {
            values.put(COLUMN_SAVE_FILENAME, URLEncoder.encode(downloadTask.savePath));
        } else {
            values.put(COLUMN_SAVE_FILENAME, "");
        }

        // Numeric fields need no encoding and are stored as they are; state goes to int1.
        values.put(COLUMN_DOWNLOADED_SIZE, downloadTask.downloadedBytes);
        values.put(COLUMN_TOTAL_SIZE, downloadTask.totalBytes);
        values.put(COLUMN_INT1, downloadTask.state);

        if (downloadTask.songId != null) {
            values.put(COLUMN_SONG_ID, URLEncoder.encode(downloadTask.songId));
        } else {
            values.put(COLUMN_SONG_ID, "");
        }

        if (downloadTask.albumUrl != null) {
            values.put(COLUMN_ALBUM_URL, URLEncoder.encode(downloadTask.albumUrl));
        } else {
            values.put(COLUMN_ALBUM_URL, "");
        }

        if (downloadTask.albumName != null) {
            values.put(COLUMN_ALBUM_NAME, URLEncoder.encode(downloadTask.albumName));
        } else {
            values.put(COLUMN_ALBUM_NAME, "");
        }

        if (downloadTask.singerName != null) {
            values.put(COLUMN_AUTHOR_NAME, URLEncoder.encode(downloadTask.singerName));
        } else {
            values.put(COLUMN_AUTHOR_NAME, "");
        }

        // noDownFlag fills int2, completing the set of columns that queryAllTasks reads back.
        values.put(COLUMN_INT2, downloadTask.noDownFlag);

        return values;
    }

    /**
     * Besides the named columns, the statement also creates int3–int5 and str1–str5, which nothing
     * in this class reads or writes. IF NOT EXISTS keeps a repeated onCreate from failing on an
     * existing table.
     */
    private String createTableSql() {
        String sql = new String("");
        sql += "CREATE TABLE IF NOT EXISTS ";
        sql += TABLE_NAME;
        sql += "(" + COLUMN_ID + " INTEGER PRIMARY KEY, ";
        sql += COLUMN_TOTAL_SIZE + " INTEGER, ";
        sql += COLUMN_DOWNLOADED_SIZE + " INTEGER, ";
        sql += COLUMN_KEY + " TEXT, ";
        sql += COLUMN_URL + " TEXT, ";
        sql += COLUMN_SAVE_FILENAME + " TEXT, ";
        sql += COLUMN_SONG_ID + " TEXT, ";
        sql += COLUMN_ALBUM_URL + " TEXT, ";
        sql += COLUMN_ALBUM_NAME + " TEXT, ";
        sql += COLUMN_AUTHOR_NAME + " TEXT, ";
        sql += COLUMN_INT1 + " INTEGER, "
                + COLUMN_INT2 + " INTEGER, " + "int3 INTEGER, int4 INTEGER, int5 INTEGER, "
                + "str1 TEXT, str2 TEXT, str3 TEXT, str4 TEXT, str5 TEXT)";
        return sql;
    }

    /**
     * Used only by onDowngrade, immediately before the table is recreated.
     */
    private String dropTableSql() {
        String sql = new String("DROP TABLE ");
        sql += TABLE_NAME;
        return sql;
    }

    @Override
    public void onUpgrade(String dbName, int oldVersion, int newVersion) {

    }

    /**
     * Rebuilds the table from scratch, which discards every stored task. It relies on database
     * having been attached first.
     */
    @Override
    public void onDowngrade(String dbName, int oldVersion, int newVersion) {
        database.execSQL(dropTableSql());
        database.execSQL(createTableSql());

    }

    /**
     * Keeps the handle that every other method checks and locks on; returns 1 whatever dbName is.
     */
    @Override
    public int attachDatabase(SQLiteDatabase db, String dbName) {
        database = db;
        return 1;
    }

    /**
     * Relies on attachDatabase having set database before it is called.
     */
    @Override
    public void onCreate(String dbName) {
        database.execSQL(createTableSql());
    }

    /**
     * Returns false without queueing anything when there is no database or no callback. Otherwise
     * it returns true at once and hands the rows, in ascending id order, to the callback on the
     * executor thread.
     */
    public boolean queryAllTasks(final IDownloadInfoTableCallback callback) {
        if (database == null || callback == null) {
            return false;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                int taskCount = 0;
                ArrayList<DownloadTask> downloadTasks = null;
                // Locking on database serialises this read with every other job that uses the same
                // handle.
                synchronized (database) {
                    Cursor cursor = null;
                    try {
                        cursor = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_ID + " ASC", null);
                        if (cursor != null && cursor.moveToFirst()) {
                            downloadTasks = new ArrayList<DownloadTask>(cursor.getCount());
                            do {
                                DownloadTask downloadTask = new DownloadTask();
                                downloadTask.taskKey = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
                                downloadTask.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                                downloadTask.savePath = cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_FILENAME));
                                downloadTask.downloadedBytes = cursor.getLong(cursor.getColumnIndex(COLUMN_DOWNLOADED_SIZE));
                                downloadTask.totalBytes = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_SIZE));

                                downloadTask.songId = cursor.getString(cursor.getColumnIndex(COLUMN_SONG_ID));
                                // int1 is read as a long and narrowed to int to fit state.
                                downloadTask.state = (int) cursor.getLong(cursor.getColumnIndex(COLUMN_INT1));
                                downloadTask.albumUrl = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_URL));
                                downloadTask.albumName = cursor.getString(cursor.getColumnIndex(COLUMN_ALBUM_NAME));
                                downloadTask.singerName = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR_NAME));
                                downloadTask.noDownFlag = cursor.getLong(cursor.getColumnIndex(COLUMN_INT2));

                                // a task whose downloaded size equals its total size gets state 3
                                if (downloadTask.downloadedBytes == downloadTask.totalBytes) {
                                    downloadTask.state = 3;
                                }

                                // Reverses the URLEncoder step from toContentValues. The null
                                // checks cover columns that hold SQL NULL, for which getString
                                // returns null.
                                if (downloadTask.taskKey != null) {
                                    downloadTask.taskKey = URLDecoder.decode(downloadTask.taskKey);
                                }
                                if (downloadTask.url != null) {
                                    downloadTask.url = URLDecoder.decode(downloadTask.url);
                                }
                                if (downloadTask.savePath != null) {
                                    downloadTask.savePath = URLDecoder.decode(downloadTask.savePath);
                                }
                                if (downloadTask.songId != null) {
                                    downloadTask.songId = URLDecoder.decode(downloadTask.songId);
                                }
                                if (downloadTask.albumUrl != null) {
                                    downloadTask.albumUrl = URLDecoder.decode(downloadTask.albumUrl);
                                }
                                if (downloadTask.albumName != null) {
                                    downloadTask.albumName = URLDecoder.decode(downloadTask.albumName);
                                }
                                if (downloadTask.singerName != null) {
                                    downloadTask.singerName = URLDecoder.decode(downloadTask.singerName);
                                }

                                // Adding at index taskCount appends, which keeps the list size
                                // equal to taskCount.
                                downloadTasks.add(taskCount, downloadTask);
                                taskCount++;
                            } while (cursor.moveToNext());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Called after the lock is released, so the callback runs without holding
                // database.
                callback.onQueryResult(downloadTasks, taskCount);

            }

        });

        return true;
    }

    /**
     * Returns false when a database is already attached. Because only attachDatabase sets
     * database, it returns true only if registerDbUser led to that call before returning.
     */
    public boolean openDatabase() {
        if (database != null) {
            return false;
        }
        dbManager.registerDbUser(TABLE_NAME, this);
        return database != null ? true : false;
    }

    /**
     * Queues all inserts in a single transaction. Nothing reports completion;
     * insertRecordsWithCallback does that.
     */
    public void insertRecords(final DownloadTask[] downloadTasks) {

        if (database == null || downloadTasks == null || downloadTasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (DownloadTask task : downloadTasks) {
                            // insert returns the new row id, or -1 when the row could not be
                            // inserted; the id is only logged.
                            long rowid = database.insert(TABLE_NAME, null, toContentValues(task));
                            LogUtil.d("[TEST]","[insertRecord]count="+rowid);
                        }
                        // If any step throws, this line is skipped, so endTransaction rolls back
                        // the whole batch rather than keeping some of it.
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
            }

        });

    }

    /**
     * Unlike insertRecords, each insert here stands alone without a transaction. A failing task is
     * logged and the remaining tasks are still inserted, and the callback then runs on the
     * executor thread. A missing database or an empty array returns without queueing, so the
     * callback is never called in that case.
     */
    public void insertRecordsWithCallback(final DownloadTask[] downloadTasks, final IInsertFinishedCallback callback) {

        if (database == null || downloadTasks == null || downloadTasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {

                    for (DownloadTask task : downloadTasks) {
                        try {
                            database.insertWithOnConflict(TABLE_NAME, null, toContentValues(task), SQLiteDatabase.CONFLICT_NONE);
                        } catch (Exception e) {
                            LogUtil.error(Log.getStackTraceString(e));
                        }
                    }

                }
                callback.onFinished();
            }

        });

    }

    /**
     * Deletes each row whose key column matches the task key, URL-encoded the same way
     * toContentValues stores it, so the encoded forms compare equal. All deletes share one
     * transaction, and any exception undoes every deletion in the batch.
     */
    public void removeRecords(final DownloadTask[] downloadTasks) {

        if (database == null || downloadTasks == null || downloadTasks.length <= 0) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        for (DownloadTask task : downloadTasks) {
                            int count = database.delete(TABLE_NAME, DownloadInfoTable.COLUMN_KEY + "=?",
                                    new String[]{URLEncoder.encode(task.taskKey)});
                            LogUtil.d("[TEST]","[removeRecord]count="+count);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }

                }
            }

        });

    }

    /**
     * Needs exactly one flag mask per task, paired by index. If the array lengths differ, the
     * whole call is dropped. Each task gets its own UPDATE statement built from its set bits, and
     * all the statements run inside one shared transaction.
     */
    public void updateRecords(final DownloadTask[] downloadTasks, final int[] nUpdateFlags) {

        if (database == null || downloadTasks == null || downloadTasks.length <= 0 || nUpdateFlags == null
                || nUpdateFlags.length != downloadTasks.length) {
            return;
        }

        executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (database) {
                    database.beginTransaction();
                    try {
                        int nIndex = 0;
                        for (DownloadTask task : downloadTasks) {
                            int nUpdateFlag = nUpdateFlags[nIndex];
                            nIndex++;
                            String sql = new String("UPDATE ");
                            sql += TABLE_NAME;
                            sql += " SET ";
                            // Each handled bit is cleared once its assignment has been written, so
                            // a comma is appended only while other bits remain.
                            if ((nUpdateFlag & URL_FLAG) == URL_FLAG && task.url != null) {
                                sql += COLUMN_URL + "=" + "'" + URLEncoder.encode(task.url) + "'";
                                nUpdateFlag &= ~URL_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & KEY_FLAG) == KEY_FLAG) {
                                // sqlEscapeString adds the surrounding quotes and escapes embedded
                                // ones. String.valueOf turns a null key into the text "null".
                                sql += COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(URLEncoder.encode(String.valueOf(task.taskKey)));
                                nUpdateFlag &= ~KEY_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            // For example, flag 12 with totalBytes 100 and downloadedBytes 50
                            // writes "total_size=100, " here, clears bit 4, and then writes
                            // "downloaded_size=50" with no trailing comma, because only bit 8 was
                            // left.
                            if ((nUpdateFlag & TOTAL_SIZE_FLAG) == TOTAL_SIZE_FLAG) {
                                sql += COLUMN_TOTAL_SIZE + "=" + Long.toString(task.totalBytes);
                                nUpdateFlag &= ~TOTAL_SIZE_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & DOWNLOADED_SIZE_FLAG) == DOWNLOADED_SIZE_FLAG) {
                                sql += COLUMN_DOWNLOADED_SIZE + "=" + Long.toString(task.downloadedBytes);
                                nUpdateFlag &= ~DOWNLOADED_SIZE_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & SAVE_FILENAME_FLAG) == SAVE_FILENAME_FLAG && task.savePath != null) {
                                sql += COLUMN_SAVE_FILENAME + "=" + "'" + URLEncoder.encode(task.savePath) + "'";
                                nUpdateFlag &= ~SAVE_FILENAME_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & INT1_FLAG) == INT1_FLAG) {
                                sql += COLUMN_INT1 + "=" + Long.toString(task.state);
                                nUpdateFlag &= ~INT1_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & SONG_ID_FLAG) == SONG_ID_FLAG && task.songId != null) {
                                sql += COLUMN_SONG_ID + "=" + "'" + URLEncoder.encode(task.songId) + "'";
                                nUpdateFlag &= ~SONG_ID_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & ALBUM_URL_FLAG) == ALBUM_URL_FLAG && task.albumUrl != null) {
                                sql += COLUMN_ALBUM_URL + "=" + "'" + URLEncoder.encode(task.albumUrl) + "'";
                                nUpdateFlag &= ~ALBUM_URL_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & ALBUM_NAME_FLAG) == ALBUM_NAME_FLAG && task.albumName != null) {
                                sql += COLUMN_ALBUM_NAME + "=" + "'" + URLEncoder.encode(task.albumName) + "'";
                                nUpdateFlag &= ~ALBUM_NAME_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & AUTHOR_NAME_FLAG) == AUTHOR_NAME_FLAG && task.singerName != null) {
                                sql += COLUMN_AUTHOR_NAME + "=" + "'" + URLEncoder.encode(task.singerName) + "'";
                                nUpdateFlag &= ~AUTHOR_NAME_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }

                            if ((nUpdateFlag & INT2_FLAG) == INT2_FLAG) {
                                sql += COLUMN_INT2 + "=" + Long.toString(task.noDownFlag);
                                nUpdateFlag &= ~INT2_FLAG;
                                if (nUpdateFlag != 0) {
                                    sql += ", ";
                                }
                            }
                            // The row is matched on the task's current key, encoded and escaped
                            // exactly like the KEY_FLAG assignment above.
                            sql += " WHERE ";
                            sql += COLUMN_KEY + "=" + DatabaseUtils.sqlEscapeString(URLEncoder.encode(String.valueOf(task.taskKey)));
                            // An exception from any statement reaches the catch, and the
                            // transaction rolls back every task in this batch.
                            database.execSQL(sql);

                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }

                }
            }

        });
    }
}
