/*
 * Reads and writes News rows in the News table of the given Room database, using the card id as
 * the key for lookup, update and delete. Each write method opens its own transaction, runs one of
 * three entity adapters or the shared delete-all statement, and marks success only after that call
 * returns. The timestamp is turned into a Long by Converters.dateToTimestamp on the way in and
 * back by Converters.fromTimestamp on the way out. Both queries pass their statement to one
 * private method, which maps every row and releases the statement.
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
import com.sap.content2go.model.entities.News;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the News table. A row is keyed by the id of the card the news belongs to.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDao_Impl implements NewsDao {
  // Database on which all adapters and statements are compiled; each write method opens and ends
  // its transaction here.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<News> __insertionAdapterOfNews;

  private final EntityDeletionOrUpdateAdapter<News> __deletionAdapterOfNews;

  private final EntityDeletionOrUpdateAdapter<News> __updateAdapterOfNews;

  // One compiled DELETE FROM News statement that deleteAllNews borrows with acquire and hands back
  // with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllNews;

  public NewsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNews = new EntityInsertionAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // id is the key that the delete and update statements match on. With OR REPLACE, an insert
        // that clashes with an existing row's key replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `News` (`id`,`widgetTitle`,`widgetBody`,`widgetImage`,`timestamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        // bindString does not take null, so each nullable string goes through bindNull, binding
        // SQL NULL in its place.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getWidgetTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWidgetTitle());
        }
        if (value.getWidgetBody() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWidgetBody());
        }
        if (value.getWidgetImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getWidgetImage());
        }
        // dateToTimestamp returns a Long that may be null, and bindLong would unbox it, so null is
        // checked first.
        final Long _tmp = Converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
      }
    };
    this.__deletionAdapterOfNews = new EntityDeletionOrUpdateAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so every other field of the News passed to deleteCardNews is
        // ignored.
        return "DELETE FROM `News` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfNews = new EntityDeletionOrUpdateAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 5 carry the new values and 6 carries the WHERE key. Both the new id
        // and the key come from the same getId, so this statement never changes a row's id, and a
        // News whose id has no row updates nothing.
        return "UPDATE OR ABORT `News` SET `id` = ?,`widgetTitle` = ?,`widgetBody` = ?,`widgetImage` = ?,`timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getWidgetTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWidgetTitle());
        }
        if (value.getWidgetBody() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWidgetBody());
        }
        if (value.getWidgetImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getWidgetImage());
        }
        final Long _tmp = Converters.dateToTimestamp(value.getTimestamp());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        // The WHERE key is bound last, as placeholder 6, from the same id as placeholder 1.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM News";
        return _query;
      }
    };
  }

  @Override
  public void insertCardNews(final News news) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNews.insert(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCardNews(final News news) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and runs the delete; an id with no matching row deletes nothing.
      __deletionAdapterOfNews.handle(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCardNews(final News news) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNews.handle(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllNews() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it goes back to the shared holder whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllNews.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllNews.release(_stmt);
    }
  }

  @Override
  public List<News> getAllNews() {
    final String _sql = "SELECT * FROM News";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The statement passes to __queryNews, which runs it and releases it.
    return __queryNews(_statement);
  }

  @Override
  public List<News> getCardNews(final String cardId) {
    // A null cardId binds NULL, and id = NULL is never true in SQL, so that lookup returns an
    // empty list rather than rows with a null id.
    final String _sql = "SELECT * FROM News WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (cardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardId);
    }
    return __queryNews(_statement);
  }

  // Both queries select every column of News, so they share this row mapping.
  private List<News> __queryNews(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfWidgetTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetTitle");
      final int _cursorIndexOfWidgetBody = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetBody");
      final int _cursorIndexOfWidgetImage = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetImage");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // The list is sized to the row count up front, so an empty result gives an empty list, never
      // null.
      final List<News> _result = new ArrayList<News>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final News _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        // News takes only its id in the constructor; every other column is set through a setter
        // below.
        _item = new News(_tmpId);
        final String _tmpWidgetTitle;
        if (_cursor.isNull(_cursorIndexOfWidgetTitle)) {
          _tmpWidgetTitle = null;
        } else {
          _tmpWidgetTitle = _cursor.getString(_cursorIndexOfWidgetTitle);
        }
        _item.setWidgetTitle(_tmpWidgetTitle);
        final String _tmpWidgetBody;
        if (_cursor.isNull(_cursorIndexOfWidgetBody)) {
          _tmpWidgetBody = null;
        } else {
          _tmpWidgetBody = _cursor.getString(_cursorIndexOfWidgetBody);
        }
        _item.setWidgetBody(_tmpWidgetBody);
        final String _tmpWidgetImage;
        if (_cursor.isNull(_cursorIndexOfWidgetImage)) {
          _tmpWidgetImage = null;
        } else {
          _tmpWidgetImage = _cursor.getString(_cursorIndexOfWidgetImage);
        }
        _item.setWidgetImage(_tmpWidgetImage);
        // The adapters always write the timestamp, which News never leaves null.
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // The stored Long goes back through Converters.fromTimestamp, the counterpart of the
        // dateToTimestamp call the adapters make when writing.
        _item.setTimestamp(Converters.fromTimestamp(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally frees both even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because Converters is only called through static methods, so Room has no converter
  // instance to supply.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
