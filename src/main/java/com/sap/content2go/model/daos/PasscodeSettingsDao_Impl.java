/*
 * Saves, clears and reads PasscodeSettings rows through a RoomDatabase, with one column per entity
 * field. Writes use a prebuilt insert adapter or a reusable shared DELETE statement, and each
 * write runs in its own transaction. Reads copy the first row into a new entity. The policy is
 * stored as JSON text through Converters and the three flags as 1 or 0, so the bind order and the
 * read mapping must stay in step.
 */
package com.sap.content2go.model.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sap.content2go.model.Converters;
import com.sap.content2go.model.entities.PasscodeSettings;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PasscodeSettingsDao_Impl implements PasscodeSettingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PasscodeSettings> __insertionAdapterOfPasscodeSettings;

  private final SharedSQLiteStatement __preparedStmtOfClearPasscodeSettings;

  public PasscodeSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE deletes any existing row that collides on a key or unique column before
    // inserting. Saving settings again therefore overwrites them instead of failing.
    this.__insertionAdapterOfPasscodeSettings = new EntityInsertionAdapter<PasscodeSettings>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PasscodeSettings` (`id`,`passcodePolicy`,`passcodeLockTimeout`,`passcodeExpiresAt`,`passcodeSet`,`passcodePolicyEnabled`,`fingerprintAuthSet`) VALUES (?,?,?,?,?,?,?)";
      }

      // Fills the seven placeholders in the INSERT's column order. Moving a column in one place
      // but not the other stores values under the wrong names.
      @Override
      public void bind(SupportSQLiteStatement stmt, PasscodeSettings value) {
        stmt.bindLong(1, value.id);
        final String _tmp;
        _tmp = Converters.passcodePolicyToJson(value.passcodePolicy);
        // A null converter result is stored as SQL NULL. getPasscodeSettings later passes that
        // NULL back to the converter as a null string.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.passcodeLockTimeout);
        stmt.bindLong(4, value.passcodeExpiresAt);
        final int _tmp_1;
        // For example, passcodeSet true binds 1 into column 5 and false binds 0.
        _tmp_1 = value.passcodeSet ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.passcodePolicyEnabled ? 1 : 0;
        stmt.bindLong(6, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.fingerprintAuthSet ? 1 : 0;
        stmt.bindLong(7, _tmp_3);
      }
    };
    // The shared statement is compiled once and reused between calls, so each use must release it.
    this.__preparedStmtOfClearPasscodeSettings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PasscodeSettings";
        return _query;
      }
    };
  }

  @Override
  public void setPasscodeSettings(final PasscodeSettings passcodeSettings) {
    // Throws if called inside a suspending transaction. The insert commits only after
    // setTransactionSuccessful; a failing insert rolls back and the exception propagates.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPasscodeSettings.insert(passcodeSettings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPasscodeSettings() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the statement is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPasscodeSettings.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearPasscodeSettings.release(_stmt);
    }
  }

  @Override
  public PasscodeSettings getPasscodeSettings() {
    final String _sql = "SELECT * FROM PasscodeSettings";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name and a missing one throws, so a renamed column fails loudly
      // instead of being misread.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPasscodePolicy = CursorUtil.getColumnIndexOrThrow(_cursor, "passcodePolicy");
      final int _cursorIndexOfPasscodeLockTimeout = CursorUtil.getColumnIndexOrThrow(_cursor, "passcodeLockTimeout");
      final int _cursorIndexOfPasscodeExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "passcodeExpiresAt");
      final int _cursorIndexOfPasscodeSet = CursorUtil.getColumnIndexOrThrow(_cursor, "passcodeSet");
      final int _cursorIndexOfPasscodePolicyEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "passcodePolicyEnabled");
      final int _cursorIndexOfFingerprintAuthSet = CursorUtil.getColumnIndexOrThrow(_cursor, "fingerprintAuthSet");
      final PasscodeSettings _result;
      // Only the first row is mapped, and without ORDER BY the first of several rows is undefined.
      // An empty table yields null.
      if(_cursor.moveToFirst()) {
        _result = new PasscodeSettings();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.passcodePolicy = Converters.jsonToPasscodePolicy(_cursor.isNull(_cursorIndexOfPasscodePolicy) ? null : _cursor.getString(_cursorIndexOfPasscodePolicy));
        _result.passcodeLockTimeout = _cursor.getInt(_cursorIndexOfPasscodeLockTimeout);
        _result.passcodeExpiresAt = _cursor.getLong(_cursorIndexOfPasscodeExpiresAt);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPasscodeSet);
        // Any nonzero value counts as true, so a stored 2 reads back as true just like 1.
        _result.passcodeSet = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfPasscodePolicyEnabled);
        _result.passcodePolicyEnabled = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFingerprintAuthSet);
        _result.fingerprintAuthSet = _tmp_2 != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Names no converter classes for the database to supply, since Converters is only called
  // statically here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
