/*
 * Implements WasteDao on a RoomDatabase. insert binds a WasteRecord's fields to a prepared INSERT
 * inside a transaction, getAll reads every row of measurement back into new WasteRecord objects by
 * column name, and deleteAll runs one shared DELETE statement inside a transaction. The insertion
 * adapter and the shared statement are built once in the constructor and reused by every call.
 */
package data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.data.WasteDao;
import app.data.WasteRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WasteDao_Impl implements WasteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WasteRecord> __insertionAdapterOfWasteRecord;

  /**
   * Acquired for each deleteAll and released afterwards, so one prepared statement serves every
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WasteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a constraint failure throw and undo this statement.
    this.__insertionAdapterOfWasteRecord = new EntityInsertionAdapter<WasteRecord>(__db) {
      @Override
      protected String createQuery() {
        // A uid of 0 is bound as null, so SQLite assigns the next one.
        return "INSERT OR ABORT INTO `measurement` (`uid`,`device_id`,`timestamp`,`category`,`weight`,`personnel`,`reason`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final WasteRecord value) {
        // Indexes 1 to 7 follow the column list in createQuery; reordering either one breaks the
        // mapping.
        stmt.bindLong(1, value.uid);
        stmt.bindDouble(2, value.deviceUid);
        stmt.bindLong(3, value.timestamp);
        stmt.bindLong(4, value.category);
        stmt.bindDouble(5, value.weight);
        // personnel is the only reference field, so it is the only one that can be bound as null.
        if (value.personnel == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.personnel);
        }
        stmt.bindLong(7, value.reason);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM measurement";
      }
    };
  }

  @Override
  public void insert(final WasteRecord record) {
    // setTransactionSuccessful is reached only if the insert returns normally; otherwise
    // endTransaction in finally rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWasteRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WasteRecord> getAll() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM measurement", 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so their order in the table does not matter; a missing column
      // throws.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfDeviceUid = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
      final int _cursorIndexOfPersonnel = CursorUtil.getColumnIndexOrThrow(_cursor, "personnel");
      final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<WasteRecord> _result = new ArrayList<WasteRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final WasteRecord _item = new WasteRecord();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.deviceUid = _cursor.getDouble(_cursorIndexOfDeviceUid);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.category = _cursor.getInt(_cursorIndexOfCategory);
        _item.weight = _cursor.getDouble(_cursorIndexOfWeight);
        // A stored null personnel comes back as null, not as a string.
        _item.personnel = _cursor.isNull(_cursorIndexOfPersonnel) ? null : _cursor.getString(_cursorIndexOfPersonnel);
        _item.reason = _cursor.getInt(_cursorIndexOfReason);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when mapping throws, so the cursor and the pooled query are always given back.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released after it ends, so the statement is returned
    // whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Every field is a primitive or a String, so no type converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
