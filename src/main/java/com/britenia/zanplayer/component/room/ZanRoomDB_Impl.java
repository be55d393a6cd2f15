/*
 * Implements the app's Room database over a single search history table. createOpenHelper gives
 * Room a delegate that creates, drops and validates that table for schema version 1 and one
 * identity hash. The invalidation tracker watches the same table so observers hear of changes. The
 * DAO is built on first request and then shared, and clearAllTables empties the table and compacts
 * the file.
 */
package com.britenia.zanplayer.component.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.britenia.zanplayer.component.room.dao.SearchHistoryDao;
import com.britenia.zanplayer.component.room.dao.SearchHistoryDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ZanRoomDB_Impl extends ZanRoomDB {
  // Volatile so the double-checked creation in searchHistoryDao publishes a fully built DAO to
  // other threads.
  private volatile SearchHistoryDao _searchHistoryDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 1 is the schema version. The identity hash passed below is compared with the one
    // stored in the file when it opens, so a schema change without a migration is caught.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // id is an auto-incremented key, and search_keywords may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `table_search_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `search_keywords` TEXT)");
        // The index is not unique, so the schema itself allows duplicate keywords.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_table_search_history_search_keywords` ON `table_search_history` (`search_keywords`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash in the file for the check made on later opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9025a2731be99b889f606a636b90b5bc')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Used when Room rebuilds the database destructively; registered callbacks are told after
        // the table is dropped.
        db.execSQL("DROP TABLE IF EXISTS `table_search_history`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database and tracker are set up before user callbacks run, so queries those
        // callbacks make are already tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any full-text sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsTableSearchHistory = new HashMap<String, TableInfo.Column>(2);
        // id is INTEGER, not null, first in the primary key. search_keywords is TEXT, nullable and
        // not in the key.
        _columnsTableSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTableSearchHistory.put("search_keywords", new TableInfo.Column("search_keywords", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTableSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTableSearchHistory = new HashSet<TableInfo.Index>(1);
        // Expects one non-unique ascending index on search_keywords and no foreign keys.
        _indicesTableSearchHistory.add(new TableInfo.Index("index_table_search_history_search_keywords", false, Arrays.asList("search_keywords"), Arrays.asList("ASC")));
        final TableInfo _infoTableSearchHistory = new TableInfo("table_search_history", _columnsTableSearchHistory, _foreignKeysTableSearchHistory, _indicesTableSearchHistory);
        final TableInfo _existingTableSearchHistory = TableInfo.read(db, "table_search_history");
        // Compares the expected shape with what TableInfo.read finds in the file. A mismatch
        // returns a failure message showing both, and Room then refuses to open.
        if (!_infoTableSearchHistory.equals(_existingTableSearchHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "table_search_history(com.britenia.zanplayer.component.room.entity.SearchHistoryModel).\n"
                  + " Expected:\n" + _infoTableSearchHistory + "\n"
                  + " Found:\n" + _existingTableSearchHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9025a2731be99b889f606a636b90b5bc", "9025a2731be99b889f606a636b90b5bc");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper comes from the configured factory, using the configured name and the callback
    // above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only table_search_history is watched; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "table_search_history");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction. If it fails, the change rolls back, and the exception
      // leaves after the finally block runs.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `table_search_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log so the deleted rows leave it too.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while one is still open on this
      // connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO's converter needs are taken from SearchHistoryDao_Impl.
    _typeConvertersMap.put(SearchHistoryDao.class, SearchHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Empty set: no auto-migration specs are needed.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    // Empty list: no auto-migrations are declared.
    return _autoMigrations;
  }

  @Override
  public SearchHistoryDao searchHistoryDao() {
    // The fast path skips the lock once the DAO exists; the second check under the lock stops two
    // threads from each building one.
    if (_searchHistoryDao != null) {
      return _searchHistoryDao;
    } else {
      synchronized(this) {
        if(_searchHistoryDao == null) {
          _searchHistoryDao = new SearchHistoryDao_Impl(this);
        }
        return _searchHistoryDao;
      }
    }
  }
}
