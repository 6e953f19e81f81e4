/*
 * Persists Group rows, each made of a group id, a displayed group id, a map from integer position
 * to card id, and a deck index. Insert, update and delete each go through an adapter built once in
 * the constructor, and each runs inside its own transaction. The card map is written and read as
 * JSON text through Converters. The single read maps every row itself and returns the groups in
 * ascending deck index.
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
import com.sap.content2go.model.entities.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Data access for the Group table. GROUP is an SQL keyword, so the table name is always quoted.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  // Database shared by all four methods; every write opens and closes its own transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  private final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;

  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a group inserted with an existing groupId replaces the stored
        // row rather than failing.
        return "INSERT OR REPLACE INTO `Group` (`groupId`,`displayedGroupId`,`cardIds`,`deckIndex`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getDisplayedGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDisplayedGroupId());
        }
        // The sparse index map is stored as JSON text through Converters.
        final String _tmp = Converters.integerStringTreeMapToJson(value.getCardIds());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // deckIndex is bound as a long but read back with getInt in getAllGroups.
        stmt.bindLong(4, value.getDeckIndex());
      }
    };
    this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on groupId alone; the other fields of the group passed in are not
        // compared.
        return "DELETE FROM `Group` WHERE `groupId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
      }
    };
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops on a constraint conflict; a groupId that matches no row changes
        // nothing.
        return "UPDATE OR ABORT `Group` SET `groupId` = ?,`displayedGroupId` = ?,`cardIds` = ?,`deckIndex` = ? WHERE `groupId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        if (value.getDisplayedGroupId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDisplayedGroupId());
        }
        final String _tmp = Converters.integerStringTreeMapToJson(value.getCardIds());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getDeckIndex());
        // Placeholder 5 binds the same groupId as placeholder 1 for the WHERE clause, so an update
        // keeps the group under its key.
        if (value.getGroupId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGroupId());
        }
      }
    };
  }

  @Override
  public void insertGroup(final Group group) {
    // Each write commits only if setTransactionSuccessful is reached before endTransaction in
    // finally; an exception from the adapter rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGroup(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows returned by handle is dropped, so deleting an unknown group does
      // nothing and reports nothing.
      __deletionAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateGroup(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The list is ordered by deckIndex, so a group's list index is its place in the deck.
  @Override
  public List<Group> getAllGroups() {
    // Ascending deckIndex: groups stored with 2, 0 and 1 come back as 0, 1, 2, and groups sharing
    // an index come back in no fixed order.
    final String _sql = "SELECT * FROM `Group` ORDER BY deckIndex";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfDisplayedGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "displayedGroupId");
      final int _cursorIndexOfCardIds = CursorUtil.getColumnIndexOrThrow(_cursor, "cardIds");
      final int _cursorIndexOfDeckIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "deckIndex");
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Group _item;
        final String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final String _tmpDisplayedGroupId;
        if (_cursor.isNull(_cursorIndexOfDisplayedGroupId)) {
          _tmpDisplayedGroupId = null;
        } else {
          _tmpDisplayedGroupId = _cursor.getString(_cursorIndexOfDisplayedGroupId);
        }
        final TreeMap<Integer, String> _tmpCardIds;
        final String _tmp;
        // A NULL cardIds column is passed to the converter as null text.
        if (_cursor.isNull(_cursorIndexOfCardIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfCardIds);
        }
        _tmpCardIds = Converters.jsonToIntegerStringTreeMap(_tmp);
        final int _tmpDeckIndex;
        _tmpDeckIndex = _cursor.getInt(_cursorIndexOfDeckIndex);
        // All four columns go straight into the constructor; no setters follow.
        _item = new Group(_tmpGroupId,_tmpDisplayedGroupId,_tmpCardIds,_tmpDeckIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, even if a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes to supply; Converters is called through its static methods.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
