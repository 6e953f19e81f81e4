/*
 * Stores Subscription objects in an SQLite table named Subscription through Room and reads them
 * back. The constructor builds three entity adapters and one shared statement once, all bound to
 * the same database, and the public write methods run them inside a transaction so that a thrown
 * exception leaves the table unchanged. Writes flatten each object into fifteen columns, with
 * booleans stored as 1 or 0 and the action, flavor and parameter lists turned into JSON strings by
 * Converters. The two read methods reverse that mapping column by column. Each method runs Room's
 * suspending-transaction check before it queries or writes.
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
import com.sap.content2go.model.entities.Action;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.json.SubscriptionParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements SubscriptionDao against one RoomDatabase. Every statement below names the same
 * fifteen columns, so adding or renaming a Subscription column means changing the SQL, the bind
 * indices and both cursor readers together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SubscriptionDao_Impl implements SubscriptionDao {
  // Database that owns the transactions and compiles the statements held by the adapters below.
  private final RoomDatabase __db;

  // Writes whole rows; its SQL uses OR REPLACE, so an insert that conflicts on a unique or primary
  // key removes the old row and writes the new one.
  private final EntityInsertionAdapter<Subscription> __insertionAdapterOfSubscription;

  // Deletes by cardTypeId alone; no other field of the passed object is read.
  private final EntityDeletionOrUpdateAdapter<Subscription> __deletionAdapterOfSubscription;

  // Rewrites all fifteen columns of the row whose cardTypeId equals the object's own cardTypeId.
  private final EntityDeletionOrUpdateAdapter<Subscription> __updateAdapterOfSubscription;

  // Reusable statement for emptying the table; it must be acquired before use and released
  // afterwards.
  private final SharedSQLiteStatement __preparedStmtOfClearSubscriptions;

  // Builds each adapter once per DAO instance so that its compiled statement can be reused across
  // calls.
  public SubscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscription = new EntityInsertionAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // The fifteen placeholders are filled by position in bind below, so the column order here
        // and the index order there must stay in step.
        return "INSERT OR REPLACE INTO `Subscription` (`cardTypeId`,`cardTypeName`,`description`,`subscribed`,`customType`,`cardClass`,`subscribable`,`hidden`,`actions`,`status`,`version`,`flavors`,`subscriptionParameters`,`customTimeAndLocationEnabled`,`unsubscribable`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subscription value) {
        // Each nullable String field becomes SQL NULL when it is null; bindString is only reached
        // with a non-null value.
        if (value.cardTypeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.cardTypeId);
        }
        if (value.cardTypeName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.cardTypeName);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers turn any
        // non-zero value back into true.
        _tmp = value.subscribed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.customType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.customType);
        }
        if (value.cardClass == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.cardClass);
        }
        final int _tmp_1;
        _tmp_1 = value.subscribable ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.hidden ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final String _tmp_3;
        // The action list is stored as a single JSON text column; if the converter returns null,
        // the column is written as NULL.
        _tmp_3 = Converters.actionsListToJson(value.actions);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        if (value.status == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.status);
        }
        if (value.version == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.version);
        }
        final String _tmp_4;
        // Flavors use the same JSON-text scheme as actions, in column 12.
        _tmp_4 = Converters.subscriptionFlavorsListToJson(value.flavors);
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        final String _tmp_5;
        // Subscription parameters are stored as JSON text in column 13, NULL when the converter
        // returns null.
        _tmp_5 = Converters.subscriptionParametersToJson(value.subscriptionParameters);
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_5);
        }
        final int _tmp_6;
        _tmp_6 = value.customTimeAndLocationEnabled ? 1 : 0;
        stmt.bindLong(14, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.unsubscribable ? 1 : 0;
        stmt.bindLong(15, _tmp_7);
      }
    };
    this.__deletionAdapterOfSubscription = new EntityDeletionOrUpdateAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // If cardTypeId is null, the bound NULL makes the comparison unknown in SQL, so no row is
        // deleted.
        return "DELETE FROM `Subscription` WHERE `cardTypeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subscription value) {
        if (value.cardTypeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.cardTypeId);
        }
      }
    };
    this.__updateAdapterOfSubscription = new EntityDeletionOrUpdateAdapter<Subscription>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail this statement with an exception, which the
        // surrounding transaction then rolls back.
        return "UPDATE OR ABORT `Subscription` SET `cardTypeId` = ?,`cardTypeName` = ?,`description` = ?,`subscribed` = ?,`customType` = ?,`cardClass` = ?,`subscribable` = ?,`hidden` = ?,`actions` = ?,`status` = ?,`version` = ?,`flavors` = ?,`subscriptionParameters` = ?,`customTimeAndLocationEnabled` = ?,`unsubscribable` = ? WHERE `cardTypeId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Subscription value) {
        // Parameters 1 to 15 are the new values in the same order as the insert; parameter 16 is
        // the WHERE key.
        if (value.cardTypeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.cardTypeId);
        }
        if (value.cardTypeName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.cardTypeName);
        }
        if (value.description == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.description);
        }
        final int _tmp;
        _tmp = value.subscribed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.customType == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.customType);
        }
        if (value.cardClass == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.cardClass);
        }
        final int _tmp_1;
        _tmp_1 = value.subscribable ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.hidden ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        final String _tmp_3;
        _tmp_3 = Converters.actionsListToJson(value.actions);
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        if (value.status == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.status);
        }
        if (value.version == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.version);
        }
        final String _tmp_4;
        _tmp_4 = Converters.subscriptionFlavorsListToJson(value.flavors);
        if (_tmp_4 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = Converters.subscriptionParametersToJson(value.subscriptionParameters);
        if (_tmp_5 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_5);
        }
        final int _tmp_6;
        _tmp_6 = value.customTimeAndLocationEnabled ? 1 : 0;
        stmt.bindLong(14, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.unsubscribable ? 1 : 0;
        stmt.bindLong(15, _tmp_7);
        // cardTypeId is bound a second time to select the row, so the update can only change the
        // row that already has this key; a null key matches nothing.
        if (value.cardTypeId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.cardTypeId);
        }
      }
    };
    this.__preparedStmtOfClearSubscriptions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM Subscription";
        return _query;
      }
    };
  }

  @Override
  public void insertSubscriptions(final Subscription... subscriptions) {
    // Each method checks this first, because a blocking call made inside a suspending transaction
    // would run outside that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element of the varargs array is written with the same compiled statement; an empty
      // array writes nothing and the transaction still commits.
      __insertionAdapterOfSubscription.insert(subscriptions);
      // Marks the work as committed; if insert throws before this line, endTransaction below rolls
      // back all the rows of this call.
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is always closed, committing or rolling back depending
      // on the line above.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSubscription(final Subscription subscription) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, which is ignored here, so deleting a
      // subscription that is not stored completes without error.
      __deletionAdapterOfSubscription.handle(subscription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSubscription(final Subscription subscription) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count is also ignored, so an object whose cardTypeId is not in the table
      // leaves the table as it was and raises no error.
      __updateAdapterOfSubscription.handle(subscription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearSubscriptions() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction starts and returned in finally, so
    // another call can reuse the same compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearSubscriptions.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, so the statement is handed back even when the delete
      // throws.
      __preparedStmtOfClearSubscriptions.release(_stmt);
    }
  }

  @Override
  public Subscription[] getAllSubscriptions() {
    final String _sql = "SELECT * FROM Subscription";
    // Takes a pooled query object with zero arguments; it is returned to the pool in the finally
    // block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag asks for the cursor without wrapping the query in its own transaction, and
    // null means there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name rather than position, so a missing column throws here
      // instead of reading the wrong data.
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfCardTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeName");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
      final int _cursorIndexOfCustomType = CursorUtil.getColumnIndexOrThrow(_cursor, "customType");
      final int _cursorIndexOfCardClass = CursorUtil.getColumnIndexOrThrow(_cursor, "cardClass");
      final int _cursorIndexOfSubscribable = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribable");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFlavors = CursorUtil.getColumnIndexOrThrow(_cursor, "flavors");
      final int _cursorIndexOfSubscriptionParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionParameters");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfUnsubscribable = CursorUtil.getColumnIndexOrThrow(_cursor, "unsubscribable");
      // The array is sized from the row count before reading; for example, three rows give a
      // length of three, filled at indices 0, 1 and 2 by the loop.
      final Subscription[] _result = new Subscription[_cursor.getCount()];
      int _index = 0;
      // moveToNext starts before the first row, so an empty table skips the loop and returns an
      // empty array rather than null.
      while(_cursor.moveToNext()) {
        final String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final String _tmpCardTypeName;
        if (_cursor.isNull(_cursorIndexOfCardTypeName)) {
          _tmpCardTypeName = null;
        } else {
          _tmpCardTypeName = _cursor.getString(_cursorIndexOfCardTypeName);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final boolean _tmpSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
        // Any non-zero stored value reads as true, so 1 or 2 both give subscribed == true.
        _tmpSubscribed = _tmp != 0;
        final String _tmpCustomType;
        if (_cursor.isNull(_cursorIndexOfCustomType)) {
          _tmpCustomType = null;
        } else {
          _tmpCustomType = _cursor.getString(_cursorIndexOfCustomType);
        }
        final String _tmpCardClass;
        if (_cursor.isNull(_cursorIndexOfCardClass)) {
          _tmpCardClass = null;
        } else {
          _tmpCardClass = _cursor.getString(_cursorIndexOfCardClass);
        }
        final boolean _tmpSubscribable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSubscribable);
        _tmpSubscribable = _tmp_1 != 0;
        final boolean _tmpHidden;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_2 != 0;
        final ArrayList<Action> _tmpActions;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfActions)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfActions);
        }
        // A NULL actions column is passed to the converter as null, so the list this yields
        // depends on Converters, not on this method.
        _tmpActions = Converters.jsonToActionsList(_tmp_3);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final ArrayList<SubscriptionFlavor> _tmpFlavors;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfFlavors)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfFlavors);
        }
        _tmpFlavors = Converters.jsonToSubscriptionFlavorsList(_tmp_4);
        final ArrayList<SubscriptionParameter> _tmpSubscriptionParameters;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfSubscriptionParameters)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfSubscriptionParameters);
        }
        _tmpSubscriptionParameters = Converters.jsonToSubscriptionParameters(_tmp_5);
        final boolean _tmpUnsubscribable;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfUnsubscribable);
        _tmpUnsubscribable = _tmp_6 != 0;
        final Subscription _item;
        // The constructor takes fourteen values in this order and has no parameter for
        // customTimeAndLocationEnabled, so that field is read separately and assigned after
        // construction.
        _item = new Subscription(_tmpCardTypeId,_tmpCardTypeName,_tmpDescription,_tmpSubscribed,_tmpCustomType,_tmpCardClass,_tmpSubscribable,_tmpHidden,_tmpActions,_tmpStatus,_tmpVersion,_tmpFlavors,_tmpSubscriptionParameters,_tmpUnsubscribable);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_7 != 0;
        // Overwrites whatever value the constructor left in the field with the stored column
        // value.
        _item.customTimeAndLocationEnabled = _tmpCustomTimeAndLocationEnabled;
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in finally happens on success and on any
      // exception thrown while mapping rows.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Subscription findSubscriptionByCardTypeId(final String cardTypeId) {
    // The single placeholder is filled from cardTypeId below; a null argument binds NULL, which
    // matches no row, so the method then returns null.
    final String _sql = "select * from Subscription where cardTypeId = ?";
    // Acquired with one argument slot, which must match the single ? in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (cardTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardTypeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfCardTypeName = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeName");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
      final int _cursorIndexOfCustomType = CursorUtil.getColumnIndexOrThrow(_cursor, "customType");
      final int _cursorIndexOfCardClass = CursorUtil.getColumnIndexOrThrow(_cursor, "cardClass");
      final int _cursorIndexOfSubscribable = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribable");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfFlavors = CursorUtil.getColumnIndexOrThrow(_cursor, "flavors");
      final int _cursorIndexOfSubscriptionParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionParameters");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfUnsubscribable = CursorUtil.getColumnIndexOrThrow(_cursor, "unsubscribable");
      final Subscription _result;
      // Only the first row is read; if several rows shared a cardTypeId, the rest would be
      // ignored, and which row comes first is not fixed by the query.
      if(_cursor.moveToFirst()) {
        final String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final String _tmpCardTypeName;
        if (_cursor.isNull(_cursorIndexOfCardTypeName)) {
          _tmpCardTypeName = null;
        } else {
          _tmpCardTypeName = _cursor.getString(_cursorIndexOfCardTypeName);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final boolean _tmpSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
        _tmpSubscribed = _tmp != 0;
        final String _tmpCustomType;
        if (_cursor.isNull(_cursorIndexOfCustomType)) {
          _tmpCustomType = null;
        } else {
          _tmpCustomType = _cursor.getString(_cursorIndexOfCustomType);
        }
        final String _tmpCardClass;
        if (_cursor.isNull(_cursorIndexOfCardClass)) {
          _tmpCardClass = null;
        } else {
          _tmpCardClass = _cursor.getString(_cursorIndexOfCardClass);
        }
        final boolean _tmpSubscribable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSubscribable);
        _tmpSubscribable = _tmp_1 != 0;
        final boolean _tmpHidden;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_2 != 0;
        final ArrayList<Action> _tmpActions;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfActions)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfActions);
        }
        _tmpActions = Converters.jsonToActionsList(_tmp_3);
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final ArrayList<SubscriptionFlavor> _tmpFlavors;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfFlavors)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfFlavors);
        }
        _tmpFlavors = Converters.jsonToSubscriptionFlavorsList(_tmp_4);
        final ArrayList<SubscriptionParameter> _tmpSubscriptionParameters;
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfSubscriptionParameters)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfSubscriptionParameters);
        }
        _tmpSubscriptionParameters = Converters.jsonToSubscriptionParameters(_tmp_5);
        final boolean _tmpUnsubscribable;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfUnsubscribable);
        _tmpUnsubscribable = _tmp_6 != 0;
        // Same fourteen-argument construction as in getAllSubscriptions, in the same order.
        _result = new Subscription(_tmpCardTypeId,_tmpCardTypeName,_tmpDescription,_tmpSubscribed,_tmpCustomType,_tmpCardClass,_tmpSubscribable,_tmpHidden,_tmpActions,_tmpStatus,_tmpVersion,_tmpFlavors,_tmpSubscriptionParameters,_tmpUnsubscribable);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_7 != 0;
        // As in the list reader, the flag is set after construction because the constructor does
        // not receive it.
        _result.customTimeAndLocationEnabled = _tmpCustomTimeAndLocationEnabled;
      } else {
        // No matching row yields null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      // Releasing the query returns it to Room's pool; it must not be used after this point.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because the converter methods are called directly as static methods on
  // Converters and no converter instance is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
