/*
 * Owns the app's single SQLite database and keeps a DbUserTable of per-user version numbers so
 * each table owner handles its own schema changes. registerDbUser reads the stored version, hands
 * the open database to the user, then calls the user's onCreate, onUpgrade or onDowngrade when the
 * versions differ and records the new one. The SQLiteOpenHelper onCreate builds only that version
 * table.
 */
package com.britenia.zanplayer.component.dbmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 数据库管理器
public final class DbManager extends SQLiteOpenHelper {

    public static interface DbUser {
        public void onUpgrade(String dbUserId, int oldVersion, int newVersion);
        public void onDowngrade(String dbUserId, int oldVersion, int newVersion);
        public int  attachDatabase(SQLiteDatabase database, String dbUserId);
        public void onCreate(String dbUserId);
    }

    // 当前数据库版本号
    public static final int    DB_VERSION = 1;

    private static DbManager instance = null; // 单实例

    private static final String DB_NAME = "ZanplayerDB.db"; // 数据库名称

    /**
     * Opened in the constructor through getReadableDatabase, which runs onCreate on first use, so
     * DbUserTable exists before any registration.
     */
    private SQLiteDatabase db = null;

    // 表版本数据
    private static final String DB_USER_TABLE_NAME = "DbUserTable";
    private static final String DB_USER_TABLE_COLUMN_DB_USER_ID  = "DbUserId";
    private static final String DB_USER_TABLE_COLUMN_DB_USER_VER = "DbUserVer";

    // 构造函数
    private DbManager(Context context) {
        // The application context is passed on, so the singleton holds no reference to the
        // caller's Activity or Service.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        db = getReadableDatabase();
    }

    // 获得单实例对象
    public static synchronized DbManager getInstance(Context context) {
        if (null == instance) {
            instance = new DbManager(context);
        }
        return instance;
    }

    public DbUser registerDbUser(String dbUserId, DbUser dbUser) {
        // 0 means never registered, that is, no row exists yet for this id.
        int versionInDb = 0;
        Cursor c = db.query(DB_USER_TABLE_NAME, null,
                DB_USER_TABLE_COLUMN_DB_USER_ID + "=?", new String[]{dbUserId}, null, null, null);
        if (c.moveToNext()) {
            versionInDb = c.getInt(c.getColumnIndex(DB_USER_TABLE_COLUMN_DB_USER_VER));
        }
        c.close();

        int version = dbUser.attachDatabase(db, dbUserId);
        // Users must report a positive version, since 0 could not be told apart from never
        // registered.
        if (version <= 0) {
            throw new RuntimeException("db version must be greater than 0");
        }

        // Example: stored 0 leads to onCreate; stored 1 with version 2 leads to onUpgrade(1, 2);
        // stored 2 with version 1 leads to onDowngrade(2, 1); equal versions do nothing.
        if (version != versionInDb) {
            if (versionInDb <= 0) {
                dbUser.onCreate(dbUserId);
            } else if (version > versionInDb) {
                dbUser.onUpgrade(dbUserId, versionInDb, version);
            } else {
                dbUser.onDowngrade(dbUserId, versionInDb, version);
            }

            ContentValues values = new ContentValues(2);
            values.put(DB_USER_TABLE_COLUMN_DB_USER_ID, dbUserId);
            values.put(DB_USER_TABLE_COLUMN_DB_USER_VER, version);
            // replace inserts or overwrites by the DbUserId primary key; it runs only after the
            // callback returns, so if the callback throws, the old version stays and the step
            // reruns on the next registration.
            db.replace(DB_USER_TABLE_NAME, null, values);
        }

        return dbUser;
    }

    // 首次创建数据库列表
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(new StringBuilder().append(new String())
                .append("CREATE TABLE IF NOT EXISTS ")
                .append(DB_USER_TABLE_NAME)
                .append(" (")
                .append(DB_USER_TABLE_COLUMN_DB_USER_ID + " TEXT PRIMARY KEY, ")
                .append(DB_USER_TABLE_COLUMN_DB_USER_VER + " INTEGER")
                .append(")")
                .toString());
    }

    // 更新数据库列表
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
