/*
 * Stores and reads the rendering queue in the `RenderingQueueEntry` table of a RoomDatabase, using
 * hand-written SQL for each operation. The constructor builds one insert adapter, one update
 * adapter and three reusable delete statements, all tied to the same database. Each write binds
 * its arguments and runs inside its own transaction, so a throwing statement is rolled back. Reads
 * map each cursor row to a `RenderingQueueEntry` through column indexes looked up by name. Each
 * method that touches the database first asserts that it is not called inside a suspending
 * transaction.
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

import com.sap.content2go.model.entities.RenderingQueueEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RenderingQueueDao_Impl implements RenderingQueueDao {
  private final RoomDatabase __db;

  // The INSERT OR REPLACE query makes this adapter an upsert: a row clashing with an existing key
  // or unique constraint is replaced instead of failing.
  private final EntityInsertionAdapter<RenderingQueueEntry> __insertionAdapterOfRenderingQueueEntry;

  // Binds the five new column values and then cardId again as the WHERE argument, so rows are
  // matched by the entry's own cardId.
  private final EntityDeletionOrUpdateAdapter<RenderingQueueEntry> __updateAdapterOfRenderingQueueEntry;

  // The three shared statements are compiled once and reused; each use must acquire one and
  // release it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRenderingQueueEntryByCardTypeId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRenderingQueueEntryByCardId;

  private final SharedSQLiteStatement __preparedStmtOfClearRenderingQueue;

  public RenderingQueueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRenderingQueueEntry = new EntityInsertionAdapter<RenderingQueueEntry>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes the bind indexes 1 to 5 used in bind below.
        return "INSERT OR REPLACE INTO `RenderingQueueEntry` (`cardId`,`cardTypeId`,`status`,`priority`,`indexInGroup`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RenderingQueueEntry value) {
        // Nullable string fields are bound with bindNull rather than passing null to bindString.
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
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        // priority and indexInGroup are ints, widened to long, and are never bound as NULL.
        stmt.bindLong(4, value.getPriority());
        stmt.bindLong(5, value.getIndexInGroup());
      }
    };
    this.__updateAdapterOfRenderingQueueEntry = new EntityDeletionOrUpdateAdapter<RenderingQueueEntry>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement instead of silently replacing
        // another row.
        return "UPDATE OR ABORT `RenderingQueueEntry` SET `cardId` = ?,`cardTypeId` = ?,`status` = ?,`priority` = ?,`indexInGroup` = ? WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RenderingQueueEntry value) {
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
        if (value.getStatus() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getStatus());
        }
        stmt.bindLong(4, value.getPriority());
        stmt.bindLong(5, value.getIndexInGroup());
        // Parameter 6 is the WHERE key and takes the same cardId as parameter 1, so an update
        // never moves a row to a new cardId. For example, an entry with cardId "a" changes only
        // the row whose cardId is "a". If no such row exists, nothing changes.
        if (value.getCardId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCardId());
        }
      }
    };
    this.__preparedStmtOfDeleteRenderingQueueEntryByCardTypeId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RenderingQueueEntry WHERE cardTypeId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRenderingQueueEntryByCardId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RenderingQueueEntry WHERE cardId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearRenderingQueue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RenderingQueueEntry";
        return _query;
      }
    };
  }

  @Override
  public void upsertRenderingQueueEntry(final RenderingQueueEntry renderingQueueEntry) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRenderingQueueEntry.insert(renderingQueueEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRenderingQueueEntry(final RenderingQueueEntry renderingQueueEntry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is ignored here, so updating a missing
      // entry does not raise an error.
      __updateAdapterOfRenderingQueueEntry.handle(renderingQueueEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRenderingQueueEntryByCardTypeId(final String cardTypeId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding; the finally block releases it, so it can be reused
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRenderingQueueEntryByCardTypeId.acquire();
    int _argIndex = 1;
    // A null cardTypeId is bound as NULL, and `cardTypeId = NULL` matches no row in SQL, so a null
    // argument deletes nothing.
    if (cardTypeId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, cardTypeId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is not handed back while its
      // transaction is still open.
      __preparedStmtOfDeleteRenderingQueueEntryByCardTypeId.release(_stmt);
    }
  }

  @Override
  public void deleteRenderingQueueEntryByCardId(final String cardId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRenderingQueueEntryByCardId.acquire();
    int _argIndex = 1;
    // As with cardTypeId, a null cardId compares as NULL and removes no rows.
    if (cardId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, cardId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRenderingQueueEntryByCardId.release(_stmt);
    }
  }

  @Override
  public void clearRenderingQueue() {
    __db.assertNotSuspendingTransaction();
    // The statement has no parameters, so it runs unbound and empties the whole table in one
    // transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearRenderingQueue.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearRenderingQueue.release(_stmt);
    }
  }

  @Override
  public List<RenderingQueueEntry> getRenderingQueue() {
    // Rows come back in ascending priority; the order of rows with equal priority is not fixed by
    // this query.
    final String _sql = "SELECT * FROM RenderingQueueEntry ORDER BY priority";
    // The query takes zero bind arguments; the finally block releases the acquired statement after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once per query. A column missing from the table throws here,
      // before any row is read.
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfIndexInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "indexInGroup");
      // Presizing the list to the cursor's row count avoids regrowing it as rows are added.
      final List<RenderingQueueEntry> _result = new ArrayList<RenderingQueueEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RenderingQueueEntry _item;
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
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final int _tmpIndexInGroup;
        _tmpIndexInGroup = _cursor.getInt(_cursorIndexOfIndexInGroup);
        // The constructor arguments follow the column order cardId, cardTypeId, status, priority,
        // indexInGroup.
        _item = new RenderingQueueEntry(_tmpCardId,_tmpCardTypeId,_tmpStatus,_tmpPriority,_tmpIndexInGroup);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RenderingQueueEntry getRenderingQueueEntry(final String cardId) {
    final String _sql = "SELECT * FROM RenderingQueueEntry WHERE cardId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null cardId binds NULL, which matches no row, so the method then returns null.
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
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
      final int _cursorIndexOfIndexInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "indexInGroup");
      final RenderingQueueEntry _result;
      // Only the first matching row is read. An empty cursor yields null, so callers must handle a
      // missing entry.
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
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final int _tmpIndexInGroup;
        _tmpIndexInGroup = _cursor.getInt(_cursorIndexOfIndexInGroup);
        _result = new RenderingQueueEntry(_tmpCardId,_tmpCardTypeId,_tmpStatus,_tmpPriority,_tmpIndexInGroup);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a String or int, so no type
  // converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
