/*
 * Implements PlaceholderCardDao against a RoomDatabase for rows of three text columns: cardId,
 * cardTypeId and groupId. Inserts go through a prebuilt adapter. The two deletes use reusable
 * shared statements, one keyed by cardId and one for the whole table. Every write runs in its own
 * transaction that commits only when the statement completes. The two reads rebuild entities
 * through the three-argument constructor, either into a list of all rows or as the first row
 * matching a card id.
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

import com.sap.content2go.model.entities.PlaceholderCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaceholderCardDao_Impl implements PlaceholderCardDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlaceholderCard> __insertionAdapterOfPlaceholderCard;

  private final SharedSQLiteStatement __preparedStmtOfDeletePlaceholderCard;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaceholderCards;

  public PlaceholderCardDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a row that collides on a key or unique column replace the stored one
    // instead of raising a conflict.
    this.__insertionAdapterOfPlaceholderCard = new EntityInsertionAdapter<PlaceholderCard>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PlaceholderCard` (`cardId`,`cardTypeId`,`groupId`) VALUES (?,?,?)";
      }

      // Binds the three text columns in the INSERT's order, and binds a null getter value as SQL
      // NULL.
      @Override
      public void bind(SupportSQLiteStatement stmt, PlaceholderCard value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCardId());
        }
        if (value.getCardTypeId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCardTypeId());
        }
        if (value.getGroupId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGroupId());
        }
      }
    };
    // SQLite table names are case-insensitive, so PLACEHOLDERCARD here is the same table as
    // `PlaceholderCard` in the insert.
    this.__preparedStmtOfDeletePlaceholderCard = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PLACEHOLDERCARD WHERE cardId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlaceholderCards = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM PLACEHOLDERCARD";
        return _query;
      }
    };
  }

  @Override
  public void insertPlaceholderCard(final PlaceholderCard placeholderCard) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlaceholderCard.insert(placeholderCard);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePlaceholderCard(final String cardId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePlaceholderCard.acquire();
    // The argument is bound before the transaction starts. A null cardId binds NULL, which matches
    // no row, so nothing is deleted.
    int _argIndex = 1;
    if (cardId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, cardId);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows returned here is discarded, so deleting an absent card looks the
      // same to the caller as a real delete.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the next delete can reuse the
      // statement.
      __preparedStmtOfDeletePlaceholderCard.release(_stmt);
    }
  }

  @Override
  public void deleteAllPlaceholderCards() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaceholderCards.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPlaceholderCards.release(_stmt);
    }
  }

  @Override
  public List<PlaceholderCard> getAllPlaceholderCards() {
    final String _sql = "SELECT * FROM PLACEHOLDERCARD";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      // The list is presized from the row count. An empty table returns an empty list, never null.
      final List<PlaceholderCard> _result = new ArrayList<PlaceholderCard>(_cursor.getCount());
      // The cursor starts before the first row, so each row is visited once in query order, which
      // is undefined without ORDER BY.
      while(_cursor.moveToNext()) {
        final PlaceholderCard _item;
        final String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _item = new PlaceholderCard(_tmpCardId,_tmpCardTypeId,_tmpGroupId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PlaceholderCard getPlaceHolderCard(final String cardId) {
    final String _sql = "SELECT * FROM PLACEHOLDERCARD WHERE cardId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null cardId binds NULL, which never matches in SQL, so the lookup returns null.
    if (cardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final PlaceholderCard _result;
      // Only the first match is mapped. No match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        _result = new PlaceholderCard(_tmpCardId,_tmpCardTypeId,_tmpGroupId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Names no converter classes for the database to supply, since no converters are used here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
