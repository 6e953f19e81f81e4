/*
 * Persists ActivityLog rows in SQLite through Room and maps them back to ActivityLog objects.
 * Writes go through two adapters built once in the constructor: an insert that replaces a row with
 * the same key, and an update matched on cardId and activityType. Both fill the eight columns
 * through one shared binder, and each write runs in its own transaction on the shared
 * RoomDatabase. The three reads bind their arguments into a pooled query and hand it to one row
 * mapper, which closes the cursor and releases the query when it is done.
 */
package com.sap.content2go.model.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sap.content2go.model.Converters;
import com.sap.content2go.model.entities.ActivityLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the ActivityLog table. A row is keyed by cardId and activityType together, so a
 * card holds at most one activity of each type.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ActivityLogDao_Impl implements ActivityLogDao {
  // Database shared by every call; each write opens its own transaction on it, and each read runs
  // its query against it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ActivityLog> __insertionAdapterOfActivityLog;

  private final EntityDeletionOrUpdateAdapter<ActivityLog> __updateAdapterOfActivityLog;

  public ActivityLogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter compiles its statement from createQuery and fills it through bind for
    // each entity passed to insert.
    this.__insertionAdapterOfActivityLog = new EntityInsertionAdapter<ActivityLog>(__db) {
      @Override
      public String createQuery() {
        // A new activity of the same type for the same card replaces the earlier row.
        return "INSERT OR REPLACE INTO `ActivityLog` (`cardId`,`activityType`,`serverActionName`,`isPending`,`isActivitySuccessful`,`lastUpdated`,`title`,`subtitle`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
        __bindColumns(stmt, value);
      }
    };
    // UPDATE OR ABORT stops the statement on a constraint conflict instead of replacing another
    // row; a row whose cardId and activityType match nothing is left alone, and nothing is
    // inserted.
    this.__updateAdapterOfActivityLog = new EntityDeletionOrUpdateAdapter<ActivityLog>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ActivityLog` SET `cardId` = ?,`activityType` = ?,`serverActionName` = ?,`isPending` = ?,`isActivitySuccessful` = ?,`lastUpdated` = ?,`title` = ?,`subtitle` = ? WHERE `cardId` = ? AND `activityType` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ActivityLog value) {
        __bindColumns(stmt, value);
        // Placeholders 9 and 10 feed the WHERE clause with the same key values bound to 1 and 2,
        // so this update rewrites the other columns but cannot move a row to a new key.
        if (value.getCardId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCardId());
        }
        final String _tmp = Converters.activityTypeToString(value.getActivityType());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
      }
    };
  }

  // Binds the eight columns in table order to placeholders 1 to 8; insert and update share it.
  private static void __bindColumns(SupportSQLiteStatement stmt, ActivityLog value) {
    if (value.getCardId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getCardId());
    }
    final String _tmp = Converters.activityTypeToString(value.getActivityType());
    if (_tmp == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, _tmp);
    }
    if (value.getServerActionName() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getServerActionName());
    }
    // SQLite has no boolean type, so both flags are stored as 1 or 0 and read back as true for any
    // non-zero value.
    final int _tmp_1 = value.isPending() ? 1 : 0;
    stmt.bindLong(4, _tmp_1);
    final int _tmp_2 = value.isActivitySuccessful() ? 1 : 0;
    stmt.bindLong(5, _tmp_2);
    // lastUpdated is stored as a plain integer, and getAllActivities sorts on it for its
    // newest-first order.
    stmt.bindLong(6, value.getLastUpdated());
    if (value.getTitle() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getTitle());
    }
    if (value.getSubtitle() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getSubtitle());
    }
  }

  @Override
  public void insertActivity(final ActivityLog activity) {
    // endTransaction in the finally block commits only when setTransactionSuccessful was reached,
    // so an exception from the insert rolls the write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfActivityLog.insert(activity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateActivity(final ActivityLog activity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the update and returns the number of rows changed; that count is dropped, so
      // updating an activity that has no stored row changes nothing and reports nothing.
      __updateAdapterOfActivityLog.handle(activity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ActivityLog> getAllActivities() {
    // DESC puts the largest lastUpdated first: rows stamped 100, 300 and 200 come back as 300,
    // 200, 100.
    final String _sql = "SELECT * FROM ActivityLog ORDER BY lastUpdated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryActivities(_statement);
  }

  @Override
  public List<ActivityLog> getPendingActivities() {
    // There is no ORDER BY, so pending rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM ActivityLog WHERE isPending = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryActivities(_statement);
  }

  // Only the first matching row is used. No match returns null.
  @Override
  public ActivityLog getActivity(final String cardId, final ActivityLog.ActivityType activityType) {
    final String _sql = "SELECT * FROM ActivityLog WHERE cardId = ? AND activityType = ?";
    // The argument count 2 must match the two placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null cardId binds SQL NULL, and cardId = NULL is never true in SQL, so a null cardId
    // always yields null here.
    if (cardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardId);
    }
    _argIndex = 2;
    final String _tmp = Converters.activityTypeToString(activityType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final List<ActivityLog> _result = __queryActivities(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  // Every query selects all columns of ActivityLog, so they share this row mapping.
  private List<ActivityLog> __queryActivities(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    // The query runs without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws
      // instead of letting a wrong field be read.
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfActivityType = CursorUtil.getColumnIndexOrThrow(_cursor, "activityType");
      final int _cursorIndexOfServerActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverActionName");
      final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "isPending");
      final int _cursorIndexOfIsActivitySuccessful = CursorUtil.getColumnIndexOrThrow(_cursor, "isActivitySuccessful");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
      final List<ActivityLog> _result = new ArrayList<ActivityLog>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ActivityLog _item;
        final String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final ActivityLog.ActivityType _tmpActivityType;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfActivityType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfActivityType);
        }
        // activityType is stored as text and turned back into the enum by Converters; a NULL
        // column reaches the converter as null.
        _tmpActivityType = Converters.stringToActivityType(_tmp);
        final boolean _tmpIsPending;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPending);
        _tmpIsPending = _tmp_1 != 0;
        final boolean _tmpIsActivitySuccessful;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsActivitySuccessful);
        _tmpIsActivitySuccessful = _tmp_2 != 0;
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpSubtitle;
        if (_cursor.isNull(_cursorIndexOfSubtitle)) {
          _tmpSubtitle = null;
        } else {
          _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        }
        // The constructor takes six of the eight columns, so serverActionName and lastUpdated are
        // applied through setters right after it.
        _item = new ActivityLog(_tmpCardId,_tmpActivityType,_tmpIsPending,_tmpIsActivitySuccessful,_tmpTitle,_tmpSubtitle);
        final String _tmpServerActionName;
        if (_cursor.isNull(_cursorIndexOfServerActionName)) {
          _tmpServerActionName = null;
        } else {
          _tmpServerActionName = _cursor.getString(_cursorIndexOfServerActionName);
        }
        _item.setServerActionName(_tmpServerActionName);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _item.setLastUpdated(_tmpLastUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so both happen even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes to supply; Converters is used only through its static methods.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
