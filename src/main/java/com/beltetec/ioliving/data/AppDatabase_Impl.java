package com.beltetec.ioliving.data;

import Q.f_2;
import Q.s_2;

import R.d_2;

import T.g_2;
import T.h_2;

import androidx.appcompat.app.x_2;
import androidx.room.InvalidationTracker;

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
  // Volatile so the unlocked read in getMeasurementDao sees a fully constructed instance published
  // by another thread.
  private volatile WasteDao _measurementDao;

  @Override
  protected h_2 h(f_2 config) {
    final s_2 _openCallback = new s_2(config, new s_2.b_2(1) {
      @Override
      public void a(final g_2 db) {
        // This column list must stay in step with the expected table built in g(), or the check
        // there reports a mismatch.
        db.r("CREATE TABLE IF NOT EXISTS `measurement` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `category` INTEGER NOT NULL, `weight` REAL NOT NULL, `personnel` TEXT, `reason` INTEGER NOT NULL)");
        db.r("CREATE INDEX IF NOT EXISTS `index_measurement_device_id` ON `measurement` (`device_id`)");
        db.r("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is stored under the fixed id 42 and must equal the first hash string
        // passed to the s_2 constructor below.
        db.r("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1f3bb13b8026eb8ba1f37871b53897cf')");
      }

      @Override
      public void b(final g_2 db) {
        db.r("DROP TABLE IF EXISTS `measurement`");
        final List callbacks = AppDatabase_Impl.this.h;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          if (callbackIterator.hasNext()) {
            x_2.a(callbackIterator.next());
            throw null;
          }
        }
      }

      @Override
      public void c(final g_2 db) {
        final List callbacks = AppDatabase_Impl.this.h;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          if (callbackIterator.hasNext()) {
            x_2.a(callbackIterator.next());
            throw null;
          }
        }
      }

      @Override
      public void d(final g_2 db) {
        // Field a already holds this connection by the time u(db) runs.
        AppDatabase_Impl.this.a = db;
        AppDatabase_Impl.this.u(db);
        final List callbacks = AppDatabase_Impl.this.h;
        if (callbacks != null) {
          final Iterator callbackIterator = callbacks.iterator();
          if (callbackIterator.hasNext()) {
            x_2.a(callbackIterator.next());
            throw null;
          }
        }
      }

      @Override
      public void e(final g_2 db) {
      }

      @Override
      public void f(final g_2 db) {
        R.b_2.a(db);
      }

      @Override
      public s_2.c_2 g(final g_2 db) {
        // The expected schema mirrors the CREATE statements in a(): seven columns, and only
        // personnel allows null.
        final HashMap<String, d_2.a_2> _columnsMeasurement = new HashMap<String, d_2.a_2>(7);
        _columnsMeasurement.put("uid", new d_2.a_2("uid", "INTEGER", true, 1, null, 1));
        _columnsMeasurement.put("device_id", new d_2.a_2("device_id", "REAL", true, 0, null, 1));
        _columnsMeasurement.put("timestamp", new d_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMeasurement.put("category", new d_2.a_2("category", "INTEGER", true, 0, null, 1));
        _columnsMeasurement.put("weight", new d_2.a_2("weight", "REAL", true, 0, null, 1));
        _columnsMeasurement.put("personnel", new d_2.a_2("personnel", "TEXT", false, 0, null, 1));
        _columnsMeasurement.put("reason", new d_2.a_2("reason", "INTEGER", true, 0, null, 1));
        final HashSet<d_2.e_2> _foreignKeysMeasurement = new HashSet<d_2.e_2>(0);
        final HashSet<d_2.e_2> _indicesMeasurement = new HashSet<d_2.e_2>(1);
        // Mirrors index_measurement_device_id: a single ascending column, not unique.
        _indicesMeasurement.add(new d_2.e_2("index_measurement_device_id", false, Arrays.asList("device_id"), Arrays.asList("ASC")));
        final d_2 _infoMeasurement = new d_2("measurement", _columnsMeasurement, _foreignKeysMeasurement, _indicesMeasurement);
        final d_2 _existingMeasurement = d_2.a(db, "measurement");
        // On a mismatch, both the expected and the found descriptions go into the message so the
        // drift can be read from it.
        if (! _infoMeasurement.equals(_existingMeasurement)) {
          return new s_2.c_2(false, "measurement(com.beltetec.ioliving.data.WeightMeasurement).\n"
                  + " Expected:\n" + _infoMeasurement + "\n"
                  + " Found:\n" + _existingMeasurement);
        }
        return new s_2.c_2(true, null);
      }
    }, "1f3bb13b8026eb8ba1f37871b53897cf", "80486d088180df817e7461627549f3a3");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a)
        .c(config.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the measurement table is tracked; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "measurement");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    _typeConverters.put(WasteDao.class, WasteDao_Impl.getRequiredConverters());
    return _typeConverters;
  }

  @Override
  public Set o() {
    // Empty: no auto-migration specs are declared.
    final Set _autoMigrationSpecs = new HashSet();
    return _autoMigrationSpecs;
  }

  @Override
  public List j(final Map autoMigrationSpecs) {
    // Empty: no auto-migrations are supplied.
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public WasteDao getMeasurementDao() {
    // Fast path without locking once the DAO exists.
    if (_measurementDao != null) {
      return _measurementDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so two racing threads never create two WasteDao_Impl
        // instances.
        if(_measurementDao == null) {
          _measurementDao = new WasteDao_Impl(this);
        }
        return _measurementDao;
      }
    }
  }
}
