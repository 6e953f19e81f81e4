/*
 * Implements PerformedActionDao against a RoomDatabase, with cardId as the column that every
 * delete, update and lookup matches on. Insert, delete and update each go through a prebuilt
 * adapter that binds the entity's fields, and the bulk clear uses a reusable shared DELETE
 * statement. Each write runs in its own transaction that commits only after the statement
 * completes. The read path rebuilds the entity from the row, turning the state and behaviour text
 * back into values through Converters and the stored 1 or 0 back into the notification flag.
 */
package com.sap.content2go.model.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sap.content2go.model.Converters;
import com.sap.content2go.model.entities.PerformedAction;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PerformedActionDao_Impl implements PerformedActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PerformedAction> __insertionAdapterOfPerformedAction;

  private final EntityDeletionOrUpdateAdapter<PerformedAction> __deletionAdapterOfPerformedAction;

  private final EntityDeletionOrUpdateAdapter<PerformedAction> __updateAdapterOfPerformedAction;

  private final SharedSQLiteStatement __preparedStmtOfClearPerformedActions;

  public PerformedActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // If the new row collides with an existing row on a key or unique column, INSERT OR REPLACE
    // removes the old row, so re-inserting an action for the same card overwrites it rather than
    // failing.
    this.__insertionAdapterOfPerformedAction = new EntityInsertionAdapter<PerformedAction>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PerformedAction` (`cardId`,`actionPerformed`,`state`,`actionParams`,`performedFromNotification`,`behaviorAfterAction`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PerformedAction value) {
        // A null getter value is bound as SQL NULL instead of being passed to bindString.
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCardId());
        }
        if (value.getActionPerformed() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActionPerformed());
        }
        final String _tmp;
        // State and behaviorAfterAction are stored as the text Converters returns. A null from the
        // converter is stored as SQL NULL.
        _tmp = Converters.performedActionStateToString(value.getState());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getActionParams() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getActionParams());
        }
        final int _tmp_1;
        // For example, an action performed from a notification binds 1 into column 5, and any
        // other action binds 0.
        _tmp_1 = value.isPerformedFromNotification() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final String _tmp_2;
        _tmp_2 = Converters.behaviorAfterActionToString(value.getBehaviorAfterAction());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
      }
    };
    // Deletion matches on cardId alone, so the entity's other fields play no part. A card with no
    // row deletes nothing.
    this.__deletionAdapterOfPerformedAction = new EntityDeletionOrUpdateAdapter<PerformedAction>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PerformedAction` WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PerformedAction value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCardId());
        }
      }
    };
    // Rewrites all six columns of the row matching the entity's cardId. OR REPLACE deletes any
    // other row the new values would collide with on a unique column instead of aborting.
    this.__updateAdapterOfPerformedAction = new EntityDeletionOrUpdateAdapter<PerformedAction>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `PerformedAction` SET `cardId` = ?,`actionPerformed` = ?,`state` = ?,`actionParams` = ?,`performedFromNotification` = ?,`behaviorAfterAction` = ? WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PerformedAction value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCardId());
        }
        if (value.getActionPerformed() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getActionPerformed());
        }
        final String _tmp;
        _tmp = Converters.performedActionStateToString(value.getState());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getActionParams() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getActionParams());
        }
        final int _tmp_1;
        _tmp_1 = value.isPerformedFromNotification() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final String _tmp_2;
        _tmp_2 = Converters.behaviorAfterActionToString(value.getBehaviorAfterAction());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // Position 7 is the WHERE key and holds the same cardId as position 1. An update therefore
        // never moves a row to another card.
        if (value.getCardId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCardId());
        }
      }
    };
    this.__preparedStmtOfClearPerformedActions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PerformedAction";
        return _query;
      }
    };
  }

  @Override
  public void insertPerformedAction(final PerformedAction action) {
    // Throws if called inside a suspending transaction. If the insert throws, the transaction
    // rolls back and the exception reaches the caller.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPerformedAction.insert(action);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePerformedAction(final PerformedAction action) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A null cardId binds NULL, and in SQL NULL equals nothing, so such an entity deletes no
      // row.
      __deletionAdapterOfPerformedAction.handle(action);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePerformedAction(final PerformedAction action) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Changes only an existing row with this cardId. If there is none, nothing is written and
      // nothing is inserted.
      __updateAdapterOfPerformedAction.handle(action);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPerformedActions() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the shared pool even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPerformedActions.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearPerformedActions.release(_stmt);
    }
  }

  @Override
  public PerformedAction findActionPerformed(final String cardId) {
    final String _sql = "SELECT * FROM PerformedAction WHERE cardId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL makes the condition cardId = NULL, which is never true in SQL, so a null
    // argument always returns null.
    if (cardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs without copying the cursor or taking a cancellation signal. The cursor and the pooled
    // query are released in finally even when mapping throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfActionPerformed = CursorUtil.getColumnIndexOrThrow(_cursor, "actionPerformed");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfActionParams = CursorUtil.getColumnIndexOrThrow(_cursor, "actionParams");
      final int _cursorIndexOfPerformedFromNotification = CursorUtil.getColumnIndexOrThrow(_cursor, "performedFromNotification");
      final int _cursorIndexOfBehaviorAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "behaviorAfterAction");
      final PerformedAction _result;
      // Only the first matching row is mapped. No match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final String _tmpActionPerformed;
        if (_cursor.isNull(_cursorIndexOfActionPerformed)) {
          _tmpActionPerformed = null;
        } else {
          _tmpActionPerformed = _cursor.getString(_cursorIndexOfActionPerformed);
        }
        final boolean _tmpPerformedFromNotification;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPerformedFromNotification);
        _tmpPerformedFromNotification = _tmp != 0;
        final PerformedAction.BehaviorAfterAction _tmpBehaviorAfterAction;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfBehaviorAfterAction)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfBehaviorAfterAction);
        }
        _tmpBehaviorAfterAction = Converters.stringToBehaviorAfterAction(_tmp_1);
        // The constructor receives the card id, action, flag and behaviour. State and actionParams
        // are then set through setters, so the stored values replace whatever the constructor gave
        // them.
        _result = new PerformedAction(_tmpCardId,_tmpActionPerformed,_tmpPerformedFromNotification,_tmpBehaviorAfterAction);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfState)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfState);
        }
        _result.setState(Converters.stringToPerformedActionState(_tmp_2));
        final String _tmpActionParams;
        if (_cursor.isNull(_cursorIndexOfActionParams)) {
          _tmpActionParams = null;
        } else {
          _tmpActionParams = _cursor.getString(_cursorIndexOfActionParams);
        }
        _result.setActionParams(_tmpActionParams);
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
