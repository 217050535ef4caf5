/*
 * Implements the abstract database: it creates, validates and opens a single `measurement` table
 * and hands out one shared DAO over it. createOpenHelper wires a schema-version-1 delegate into
 * the platform open helper. On a fresh file the delegate's createAllTables runs first;
 * onValidateSchema compares the live table with the expected layout, and onOpen publishes the
 * connection and starts change tracking. The invalidation tracker watches only `measurement`, so
 * observers of that table are told when rows change. clearAllTables and the DAO getter serve
 * callers once the database is open.
 */
package com.beltetec.ioliving.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.WasteDao;
import data.WasteDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so the unsynchronized null check in getMeasurementDao never sees a half-built DAO.
  private volatile WasteDao _measurementDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 1 is the schema version. The two strings after the delegate are the identity hash, which
    // must match the value written into room_master_table, and a legacy hash.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // This column list must stay in step with the expected table built in onValidateSchema(), or the check
        // there reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `measurement` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `category` INTEGER NOT NULL, `weight` REAL NOT NULL, `personnel` TEXT, `reason` INTEGER NOT NULL)");
        // The non-unique index on device_id is also declared in the expected index set inside
        // onValidateSchema, so both must change together.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_measurement_device_id` ON `measurement` (`device_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is stored under the fixed id 42 and must equal the first hash string
        // passed to the RoomOpenHelper constructor below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1f3bb13b8026eb8ba1f37871b53897cf')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the `measurement` table is dropped, after which each registered callback is told a
        // destructive migration happened.
        db.execSQL("DROP TABLE IF EXISTS `measurement`");
        // mCallbacks stays null when no callbacks were registered, hence the guard.
        final List callbacks = AppDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          while (callbackIterator.hasNext()) {
            ((RoomDatabase.Callback) callbackIterator.next()).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Registered callbacks see onCreate only for a newly created file, after createAllTables
        // has run.
        final List callbacks = AppDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          while (callbackIterator.hasNext()) {
            ((RoomDatabase.Callback) callbackIterator.next()).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Field mDatabase already holds this connection by the time internalInitInvalidationTracker(db) runs.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List callbacks = AppDatabase_Impl.this.mCallbacks;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          while (callbackIterator.hasNext()) {
            ((RoomDatabase.Callback) callbackIterator.next()).onOpen(db);
          }
        }
      }

      // Nothing needs preparing before a migration.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        // Clears any full-text sync triggers left after a migration; this schema declares no
        // full-text tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The expected schema mirrors the CREATE statements in createAllTables(): seven columns, and only
        // personnel allows null.
        final HashMap<String, TableInfo.Column> _columnsMeasurement = new HashMap<String, TableInfo.Column>(7);
        _columnsMeasurement.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsMeasurement.put("device_id", new TableInfo.Column("device_id", "REAL", true, 0, null, 1));
        _columnsMeasurement.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMeasurement.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, 1));
        _columnsMeasurement.put("weight", new TableInfo.Column("weight", "REAL", true, 0, null, 1));
        _columnsMeasurement.put("personnel", new TableInfo.Column("personnel", "TEXT", false, 0, null, 1));
        _columnsMeasurement.put("reason", new TableInfo.Column("reason", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeasurement = new HashSet<TableInfo.Index>(1);
        _indicesMeasurement.add(new TableInfo.Index("index_measurement_device_id", false, Arrays.asList("device_id"), Arrays.asList("ASC")));
        final TableInfo _infoMeasurement = new TableInfo("measurement", _columnsMeasurement, _foreignKeysMeasurement, _indicesMeasurement);
        // Reads the actual columns, foreign keys and indices from the open file, so any difference
        // in type, nullability or key position makes equals fail.
        final TableInfo _existingMeasurement = TableInfo.read(db, "measurement");
        if (! _infoMeasurement.equals(_existingMeasurement)) {
          // An invalid result makes the open fail, with a message that names the table and entity
          // class and dumps both layouts.
          return new RoomOpenHelper.ValidationResult(false, "measurement(com.beltetec.ioliving.data.WeightMeasurement).\n"
                  + " Expected:\n" + _infoMeasurement + "\n"
                  + " Found:\n" + _existingMeasurement);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1f3bb13b8026eb8ba1f37871b53897cf", "80486d088180df817e7461627549f3a3");
    // The file name comes from the configuration; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so the tracker maps only the one real table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "measurement");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO implementation reports which type converters it needs; they are checked when the
    // database is built.
    _typeConverters.put(WasteDao.class, WasteDao_Impl.getRequiredConverters());
    return _typeConverters;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed.
    final Set _autoMigrationSpecs = new HashSet();
    return _autoMigrationSpecs;
  }

  @Override
  public List getAutoMigrations(final Map autoMigrationSpecs) {
    // No auto-migrations exist; version changes rely on other migration setup or on destructive
    // drops.
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Without setTransactionSuccessful the finally block's endTransaction rolls the delete back,
      // so a failure leaves the rows in place.
      super.beginTransaction();
      // DELETE keeps the table and its AUTOINCREMENT counter, so new uids continue past the
      // largest earlier one.
      _db.execSQL("DELETE FROM `measurement`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public WasteDao getMeasurementDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads building two instances.
    if (_measurementDao != null) {
      return _measurementDao;
    } else {
      synchronized(this) {
        if(_measurementDao == null) {
          _measurementDao = new WasteDao_Impl(this);
        }
        return _measurementDao;
      }
    }
  }
}
