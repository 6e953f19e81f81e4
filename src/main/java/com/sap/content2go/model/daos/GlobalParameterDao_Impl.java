/*
 * Stores name and value strings in the GlobalParameter table and reads them back as
 * GlobalParameter objects. Inserts go through one adapter built in the constructor, run in their
 * own transaction, and replace any row with the same name. Both reads bind their arguments into a
 * pooled query and pass it to one mapper, which builds the list and then closes the cursor and
 * releases the query.
 */
package com.sap.content2go.model.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sap.content2go.model.entities.GlobalParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the GlobalParameter table, keyed by the parameter's name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GlobalParameterDao_Impl implements GlobalParameterDao {
  private final RoomDatabase __db;

  // Created once in the constructor and reused for every insertGlobalParameter call.
  private final EntityInsertionAdapter<GlobalParameter> __insertionAdapterOfGlobalParameter;

  public GlobalParameterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGlobalParameter = new EntityInsertionAdapter<GlobalParameter>(__db) {
      @Override
      public String createQuery() {
        // A parameter stored again under the same name replaces the earlier value.
        return "INSERT OR REPLACE INTO `GlobalParameter` (`name`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GlobalParameter value) {
        // A null name or value is bound as SQL NULL rather than as a string.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
  }

  @Override
  public void insertGlobalParameter(final GlobalParameter globalParameter) {
    // The insert commits only if setTransactionSuccessful runs before endTransaction in finally;
    // an exception rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGlobalParameter.insert(globalParameter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns null when no parameter has this name.
  @Override
  public GlobalParameter getGlobalParam(final String name) {
    final String _sql = "SELECT * FROM GlobalParameter WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name gives name = NULL, which matches no row in SQL, so getGlobalParam(null) returns
    // null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final List<GlobalParameter> _result = __queryGlobalParameters(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<GlobalParameter> getAllGlobalParameters() {
    // Without ORDER BY, the list comes back in whatever order SQLite returns the rows.
    final String _sql = "SELECT * FROM GlobalParameter";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryGlobalParameters(_statement);
  }

  private List<GlobalParameter> __queryGlobalParameters(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // The list is sized to the cursor's row count before the loop fills it.
      final List<GlobalParameter> _result = new ArrayList<GlobalParameter>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result.add(new GlobalParameter(_tmpName,_tmpValue));
      }
      return _result;
    } finally {
      // Runs in finally, so the cursor and the pooled query are freed even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No converter classes need to be supplied, since both columns are plain strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
