/*
 * Maps LogSettings objects to and from the LogSettings table of the Room database passed to the
 * constructor. A save goes through one insertion adapter whose statement is INSERT OR REPLACE, so
 * a row with an id already present is overwritten rather than rejected. A read runs a plain SELECT
 * and turns at most one row back into an object. Both methods assert that the caller is not inside
 * a suspending transaction before touching the database.
 */
package com.sap.content2go.model.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sap.content2go.model.entities.LogSettings;

import java.util.Collections;
import java.util.List;

/**
 * Data access for the LogSettings table. LogSettings always carries id 0, so the table holds one
 * row that each save replaces.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LogSettingsDao_Impl implements LogSettingsDao {
  // Database that the adapter compiles its statement on and that setLogSettings opens and ends its
  // transaction on.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogSettings> __insertionAdapterOfLogSettings;

  public LogSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles the INSERT once and fills it through bind below, binding placeholders
    // in the same column order the statement lists.
    this.__insertionAdapterOfLogSettings = new EntityInsertionAdapter<LogSettings>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LogSettings` (`id`,`enabled`,`level`,`expiration`,`fileSize`,`fileCount`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogSettings value) {
        stmt.bindLong(1, value.getId());
        // SQLite has no boolean type, so enabled is stored as 1 or 0; getLogSettings turns any
        // nonzero value back into true.
        final int _tmp = value.isEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // level is the only column here that can be null, and bindString does not take null, so a
        // null level goes through bindNull.
        if (value.getLevel() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getLevel());
        }
        // The int getters widen to long for bindLong, and getLogSettings reads them back with
        // getInt.
        stmt.bindLong(4, value.getExpiration());
        stmt.bindLong(5, value.getFileSize());
        stmt.bindLong(6, value.getFileCount());
      }
    };
  }

  @Override
  public void setLogSettings(final LogSettings logSettings) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogSettings.insert(logSettings);
      // Success is marked only after insert returns, so if insert throws, endTransaction rolls the
      // write back instead of committing it.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Only the first row is mapped. An empty table returns null.
  @Override
  public LogSettings getLogSettings() {
    final String _sql = "SELECT * FROM LogSettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name, so a column missing from the table throws here
      // before any object is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfExpiration = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration");
      final int _cursorIndexOfFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "fileSize");
      final int _cursorIndexOfFileCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fileCount");
      final LogSettings _result;
      if(_cursor.moveToFirst()) {
        final boolean _tmpEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _tmpEnabled = _tmp != 0;
        final String _tmpLevel;
        if (_cursor.isNull(_cursorIndexOfLevel)) {
          _tmpLevel = null;
        } else {
          _tmpLevel = _cursor.getString(_cursorIndexOfLevel);
        }
        final int _tmpExpiration = _cursor.getInt(_cursorIndexOfExpiration);
        final int _tmpFileSize = _cursor.getInt(_cursorIndexOfFileSize);
        final int _tmpFileCount = _cursor.getInt(_cursorIndexOfFileCount);
        // The constructor takes every field except id, so id is set afterwards from its own
        // column.
        _result = new LogSettings(_tmpEnabled,_tmpLevel,_tmpExpiration,_tmpFileSize,_tmpFileCount);
        _result.setId(_cursor.getInt(_cursorIndexOfId));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released in finally, so both are freed even
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column is a number, a boolean or a string, so no type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
