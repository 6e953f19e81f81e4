/*
 * Persists Card objects in the `Card` table of a RoomDatabase and rebuilds them from query rows.
 * The constructor builds four reusable statements: insert-or-replace, delete by cardId, update by
 * cardId, and delete-all. Each write method runs its statement inside a transaction it opens and
 * closes itself. Each read method binds its arguments into a pooled query, walks the cursor row by
 * row into new Card objects, then closes the cursor and releases the query in a finally block. The
 * Date field lastViewed crosses the boundary as a Long through the static Converters methods, and
 * boolean fields are stored as integers 1 or 0.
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
import com.sap.content2go.model.entities.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the CardDao contract with hand-written SQL and explicit parameter binding. Every
 * public method first calls assertNotSuspendingTransaction, so none of them may be called from
 * inside a suspending transaction on the same database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardDao_Impl implements CardDao {
  // The database shared by all four statement holders below and by every query. Every transaction
  // begins and ends on this object.
  private final RoomDatabase __db;

  // Writes a whole Card, binding all twelve columns. It is used only by insertCard.
  private final EntityInsertionAdapter<Card> __insertionAdapterOfCard;

  // Deletes one row, matched on cardId alone. Every other field of the Card passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<Card> __deletionAdapterOfCard;

  // Rewrites all twelve columns of the row whose cardId matches. It is used only by updateCard.
  private final EntityDeletionOrUpdateAdapter<Card> __updateAdapterOfCard;

  // Reusable statement that empties the table. It has to be acquired before each use and released
  // afterwards so it can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCards;

  // Creates the four statement holders once, against the given database, so that every later call
  // reuses them instead of building new SQL objects.
  public CardDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert statement holder. Its bind method fills placeholders 1 to 12 in exactly the
    // column order listed in createQuery.
    this.__insertionAdapterOfCard = new EntityInsertionAdapter<Card>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that when the new row breaks a uniqueness constraint, SQLite deletes
        // the conflicting row and writes this one instead of failing. Inserting a Card whose key
        // already exists therefore overwrites the stored card rather than throwing.
        return "INSERT OR REPLACE INTO `Card` (`cardId`,`cardTypeId`,`groupId`,`parameters`,`appLaunchURL`,`lastViewed`,`widgetThumbnailSaved`,`lastRendered`,`refreshInterval`,`customTimeAndLocationEnabled`,`hiddenAfterAction`,`encryptionAlgorithm`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        // Each nullable String column is checked first because bindString does not accept null on
        // this platform. A null value is bound explicitly as SQL NULL instead.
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
        if (value.getParameters() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParameters());
        }
        if (value.getAppLaunchURL() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAppLaunchURL());
        }
        // lastViewed is turned into a Long timestamp before binding. When the converter returns
        // null, for example because the card has never been viewed, the column is stored as NULL
        // rather than 0.
        final Long _tmp = Converters.dateToTimestamp(value.getLastViewed());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The read methods and
        // getWidgetThumbnailsNotSavedCards rely on exactly this encoding.
        final int _tmp_1 = value.isWidgetThumbnailSaved() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // lastRendered is bound as a plain long with no null branch, so this column always
        // receives a number.
        stmt.bindLong(8, value.getLastRendered());
        if (value.getRefreshInterval() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRefreshInterval());
        }
        // The same 1/0 encoding is used here, but the accessor for this flag is named without an
        // "is" prefix.
        final int _tmp_2 = value.customTimeAndLocationEnabled() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3 = value.isHiddenAfterAction() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        if (value.getEncryptionAlgorithm() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getEncryptionAlgorithm());
        }
      }
    };
    // The delete statement holder. Only placeholder 1 (cardId) is bound.
    this.__deletionAdapterOfCard = new EntityDeletionOrUpdateAdapter<Card>(__db) {
      @Override
      public String createQuery() {
        // If cardId is null, the placeholder is bound as NULL. In SQL, `cardId = NULL` is never
        // true, so such a call deletes nothing and raises no error.
        return "DELETE FROM `Card` WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        if (value.getCardId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCardId());
        }
      }
    };
    // The update statement holder. Placeholders 1 to 12 fill the SET list in the same order as the
    // insert statement, and placeholder 13 fills the WHERE clause.
    this.__updateAdapterOfCard = new EntityDeletionOrUpdateAdapter<Card>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation cancel this statement's changes and throw. In
        // updateCard that exception skips setTransactionSuccessful, so the enclosing transaction
        // is rolled back.
        return "UPDATE OR ABORT `Card` SET `cardId` = ?,`cardTypeId` = ?,`groupId` = ?,`parameters` = ?,`appLaunchURL` = ?,`lastViewed` = ?,`widgetThumbnailSaved` = ?,`lastRendered` = ?,`refreshInterval` = ?,`customTimeAndLocationEnabled` = ?,`hiddenAfterAction` = ?,`encryptionAlgorithm` = ? WHERE `cardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Card value) {
        // Placeholder 1 writes cardId back into the row that placeholder 13 selects by that same
        // id. The key is therefore rewritten with its own value, and an update can never move a
        // row to a new id.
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
        if (value.getParameters() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getParameters());
        }
        if (value.getAppLaunchURL() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAppLaunchURL());
        }
        // The same null-to-NULL timestamp handling as in the insert bind. The two bind methods
        // must stay identical in column order, or an update would write fields into the wrong
        // columns.
        final Long _tmp = Converters.dateToTimestamp(value.getLastViewed());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final int _tmp_1 = value.isWidgetThumbnailSaved() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        stmt.bindLong(8, value.getLastRendered());
        if (value.getRefreshInterval() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRefreshInterval());
        }
        final int _tmp_2 = value.customTimeAndLocationEnabled() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        final int _tmp_3 = value.isHiddenAfterAction() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        if (value.getEncryptionAlgorithm() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getEncryptionAlgorithm());
        }
        // Placeholder 13 is the WHERE key. A null cardId is bound as NULL, which matches no row,
        // so the update changes nothing.
        if (value.getCardId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCardId());
        }
      }
    };
    // Built like the other statement holders, but it has no bind step because the SQL contains no
    // placeholders.
    this.__preparedStmtOfDeleteAllCards = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row in the table is removed, regardless of cardId or
        // any flag.
        final String _query = "DELETE FROM Card";
        return _query;
      }
    };
  }

  // Inserts one card in its own transaction. If the insert throws, setTransactionSuccessful is
  // skipped, and endTransaction in the finally block then rolls back instead of committing.
  @Override
  public void insertCard(final Card card) {
    // Fails fast if this blocking call is made while a suspending transaction is active on this
    // database. This keeps the two kinds of transaction from mixing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the card's fields through the insertion adapter's bind method and executes the
      // INSERT OR REPLACE.
      __insertionAdapterOfCard.insert(card);
      // Marks the transaction for commit. It must come after the write and before endTransaction,
      // or the insert would be discarded.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row whose cardId equals the card's id. handle returns the count of affected rows,
  // but this method discards it, so a missing card goes unnoticed.
  @Override
  public void deleteCard(final Card card) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfCard.handle(card);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the stored row that has the card's id. When no row has that id, zero rows change and
  // the method still returns normally.
  @Override
  public void updateCard(final Card card) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfCard.handle(card);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every card in one transaction. The shared statement is acquired before the transaction
  // starts and released in the finally block, after endTransaction.
  @Override
  public void deleteAllCards() {
    __db.assertNotSuspendingTransaction();
    // Acquiring takes the shared compiled statement. It must be given back through release, which
    // the finally block guarantees even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCards.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed. The value is ignored here, so an
      // already empty table is not treated as an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing last returns the statement for the next deleteAllCards call. Skipping this would
      // leave the shared statement held.
      __preparedStmtOfDeleteAllCards.release(_stmt);
    }
  }

  // Returns every stored card. The SQL has no ORDER BY, so the order of the list is whatever
  // SQLite produces and must not be relied on.
  @Override
  public List<Card> getAllCards() {
    final String _sql = "SELECT * FROM `Card`";
    // Takes a pooled query object sized for zero arguments. It has to be released in the finally
    // block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // null means no cancellation signal is supplied, so the query cannot be cancelled once it has
    // started.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, before the loop. If a column is missing from
      // the result, getColumnIndexOrThrow throws before any row is read, so a schema mismatch is
      // caught early.
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // Presizes the list to the cursor's row count to avoid growing it during the loop. An empty
      // table yields an empty list, never null.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext both advances and reports whether a
      // row exists. With zero rows the loop body never runs.
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        // Checking isNull keeps an SQL NULL as a Java null instead of reading whatever value the
        // getter would give for it.
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        // The NULL check is needed here because getLong on a NULL column yields 0 under SQLite.
        // Without it, a card that was never viewed would come back with timestamp 0 instead of a
        // null Date.
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        // Converts the stored Long back into a Date. A null Long is passed through unchanged for
        // the converter to handle.
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        // lastRendered is read without a NULL check, matching the way the bind methods always
        // write a number to this column.
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        // The constructor takes six of the twelve fields, in the order id, type id, group id, last
        // viewed, last rendered, refresh interval. The other six are applied through setters
        // afterwards. Swapping two String arguments here would not be caught by the compiler.
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        // parameters is not a constructor argument, so it is set after construction, preserving
        // NULL as null.
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        // Any nonzero integer counts as true. For example, 1 and 2 both become true, and only 0
        // becomes false, which mirrors the 1/0 written by the bind methods.
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        // Restored through a setter, because the constructor does not take this flag.
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        // Decoded the same way as the other flags: 0 means false, anything else means true.
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        // The last field is set before the card is added, so every Card in the list carries all
        // twelve stored columns.
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        _result.add(_item);
      }
      // The list is newly built on each call, and the caller can change it without affecting the
      // database.
      return _result;
    } finally {
      // Closing the cursor in the finally block releases its resources even if building a Card
      // throws partway through the rows.
      _cursor.close();
      // Returns the query object to the pool. It must not be used after this point.
      _statement.release();
    }
  }

  // Returns every card whose cardTypeId equals the argument. A null argument is bound as NULL,
  // which matches nothing, so it yields an empty list rather than the cards with no type.
  @Override
  public List<Card> findCardsWithCardTypeId(final String cardTypeId) {
    final String _sql = "SELECT * FROM Card WHERE cardTypeId = ?";
    // The pooled query is sized for one argument, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite placeholders are numbered from 1, not 0.
    int _argIndex = 1;
    if (cardTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardTypeId);
    }
    // The binding happens before this guard, so a thread check that throws still leaves the
    // acquired query unreleased on this path.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Rows are decoded with the same column set as getAllCards. A change to the Card columns
      // must be repeated in every read method of this class.
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // For each returned row, cardTypeId equals the argument, because the WHERE clause uses exact
      // string equality.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        // Built with the same six constructor arguments in the same order as in getAllCards.
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        _result.add(_item);
      }
      // Duplicate rows cannot appear through this query beyond what the table itself stores; every
      // matching row is returned once.
      return _result;
    } finally {
      _cursor.close();
      // Released only after the cursor is closed, the same order as in the other read methods.
      _statement.release();
    }
  }

  // Returns all cards whose parameters string and cardTypeId both equal the arguments exactly.
  // Despite the singular name, the result can hold zero, one or several cards.
  @Override
  public List<Card> findCardWithBusinessIdParametersAndCardTypeId(final String parameters,
      final String cardTypeId) {
    // parameters is compared as a whole string, so two texts that differ only in spacing or key
    // order do not match. A null in either argument makes the whole condition false.
    final String _sql = "SELECT * FROM Card WHERE parameters = ? AND cardTypeId = ?";
    // Sized for two arguments, one for each placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (parameters == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Placeholder 1 is the first ? in the SQL, which compares parameters.
      _statement.bindString(_argIndex, parameters);
    }
    // Reassigned to 2 so that cardTypeId lands in the second placeholder. The order must follow
    // the order of the ? marks in the SQL string.
    _argIndex = 2;
    if (cardTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardTypeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // An empty list means no stored card has both values. It does not mean the call failed.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        // The mapping from here on is identical to getAllCards, so each returned Card matches the
        // stored row field for field.
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        _result.add(_item);
      }
      // The caller receives every match, in the order SQLite returns them, since the SQL has no
      // ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns cards whose appLaunchURL and cardTypeId both equal the arguments. The URL is compared
  // as a plain string, so any difference in case or trailing characters means no match.
  @Override
  public List<Card> findCardWithAppLaunchURLAndCardTypeId(final String appLaunchURL,
      final String cardTypeId) {
    // As with the parameters lookup, a null in either argument makes the condition false for every
    // row, so the result is empty.
    final String _sql = "SELECT * FROM Card WHERE appLaunchURL = ? AND cardTypeId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (appLaunchURL == null) {
      _statement.bindNull(_argIndex);
    } else {
      // The URL is bound as a parameter rather than pasted into the SQL, so quotes or other
      // characters inside it cannot change the statement.
      _statement.bindString(_argIndex, appLaunchURL);
    }
    // The second placeholder is cardTypeId, in the same position as in the parameters lookup.
    _argIndex = 2;
    if (cardTypeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cardTypeId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // Sized from the cursor's count, the same as the other read methods.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        // The constructor takes the values that have already been read, and the remaining columns
        // follow through setters.
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        _result.add(_item);
      }
      // May contain several cards if more than one row shares both values.
      return _result;
    } finally {
      _cursor.close();
      // Always reached, whether the loop finishes or throws.
      _statement.release();
    }
  }

  // Returns every card, newest lastViewed first, with no limit on the count. For stored timestamps
  // 300, NULL, 100 and 200, the order is 300, 200, 100, NULL, because SQLite ranks NULL below
  // every number and DESC puts it last.
  @Override
  public List<Card> getRecentlyViewedCards() {
    // Sorting works numerically because lastViewed is stored as a Long timestamp rather than as
    // text.
    final String _sql = "SELECT * FROM Card ORDER BY lastViewed DESC";
    // No arguments are needed, since the query filters nothing.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // The list keeps the SQL order, so index 0 holds the most recently viewed card whenever at
      // least one card has a timestamp.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        // Never-viewed cards come back with a null Date and sit at the end of the list.
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        _result.add(_item);
      }
      // Ties in lastViewed keep whatever relative order SQLite produces.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the cards whose widgetThumbnailSaved flag is stored as 0, which is how the bind
  // methods write false.
  @Override
  public List<Card> getWidgetThumbnailsNotSavedCards() {
    // SQLite matches table names without regard to case, so `CARD` refers to the same `Card`
    // table. A row with NULL in this column would not match `= 0`, but the bind methods always
    // write 1 or 0.
    final String _sql = "SELECT * FROM CARD WHERE widgetThumbnailSaved = 0";
    // No placeholders are used, because the 0 is written directly into the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfCardId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardId");
      final int _cursorIndexOfCardTypeId = CursorUtil.getColumnIndexOrThrow(_cursor, "cardTypeId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfParameters = CursorUtil.getColumnIndexOrThrow(_cursor, "parameters");
      final int _cursorIndexOfAppLaunchURL = CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchURL");
      final int _cursorIndexOfLastViewed = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewed");
      final int _cursorIndexOfWidgetThumbnailSaved = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetThumbnailSaved");
      final int _cursorIndexOfLastRendered = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRendered");
      final int _cursorIndexOfRefreshInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshInterval");
      final int _cursorIndexOfCustomTimeAndLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "customTimeAndLocationEnabled");
      final int _cursorIndexOfHiddenAfterAction = CursorUtil.getColumnIndexOrThrow(_cursor, "hiddenAfterAction");
      final int _cursorIndexOfEncryptionAlgorithm = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptionAlgorithm");
      // Once every card has its flag set to true, this list comes back empty.
      final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Card _item;
        final java.lang.String _tmpCardId;
        if (_cursor.isNull(_cursorIndexOfCardId)) {
          _tmpCardId = null;
        } else {
          _tmpCardId = _cursor.getString(_cursorIndexOfCardId);
        }
        final java.lang.String _tmpCardTypeId;
        if (_cursor.isNull(_cursorIndexOfCardTypeId)) {
          _tmpCardTypeId = null;
        } else {
          _tmpCardTypeId = _cursor.getString(_cursorIndexOfCardTypeId);
        }
        final java.lang.String _tmpGroupId;
        if (_cursor.isNull(_cursorIndexOfGroupId)) {
          _tmpGroupId = null;
        } else {
          _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
        }
        final java.util.Date _tmpLastViewed;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastViewed)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastViewed);
        }
        _tmpLastViewed = Converters.fromTimestamp(_tmp);
        final long _tmpLastRendered;
        _tmpLastRendered = _cursor.getLong(_cursorIndexOfLastRendered);
        final java.lang.String _tmpRefreshInterval;
        if (_cursor.isNull(_cursorIndexOfRefreshInterval)) {
          _tmpRefreshInterval = null;
        } else {
          _tmpRefreshInterval = _cursor.getString(_cursorIndexOfRefreshInterval);
        }
        _item = new Card(_tmpCardId,_tmpCardTypeId,_tmpGroupId,_tmpLastViewed,_tmpLastRendered,_tmpRefreshInterval);
        final java.lang.String _tmpParameters;
        if (_cursor.isNull(_cursorIndexOfParameters)) {
          _tmpParameters = null;
        } else {
          _tmpParameters = _cursor.getString(_cursorIndexOfParameters);
        }
        _item.setParameters(_tmpParameters);
        final java.lang.String _tmpAppLaunchURL;
        if (_cursor.isNull(_cursorIndexOfAppLaunchURL)) {
          _tmpAppLaunchURL = null;
        } else {
          _tmpAppLaunchURL = _cursor.getString(_cursorIndexOfAppLaunchURL);
        }
        _item.setAppLaunchURL(_tmpAppLaunchURL);
        final boolean _tmpWidgetThumbnailSaved;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfWidgetThumbnailSaved);
        _tmpWidgetThumbnailSaved = _tmp_1 != 0;
        // For every row returned by this query the flag decodes to false, since only stored 0
        // values pass the filter.
        _item.setWidgetThumbnailSaved(_tmpWidgetThumbnailSaved);
        final boolean _tmpCustomTimeAndLocationEnabled;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCustomTimeAndLocationEnabled);
        _tmpCustomTimeAndLocationEnabled = _tmp_2 != 0;
        _item.setCustomTimeAndLocationEnabled(_tmpCustomTimeAndLocationEnabled);
        final boolean _tmpHiddenAfterAction;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHiddenAfterAction);
        _tmpHiddenAfterAction = _tmp_3 != 0;
        _item.setHiddenAfterAction(_tmpHiddenAfterAction);
        final java.lang.String _tmpEncryptionAlgorithm;
        if (_cursor.isNull(_cursorIndexOfEncryptionAlgorithm)) {
          _tmpEncryptionAlgorithm = null;
        } else {
          _tmpEncryptionAlgorithm = _cursor.getString(_cursorIndexOfEncryptionAlgorithm);
        }
        _item.setEncryptionAlgorithm(_tmpEncryptionAlgorithm);
        // Every card added here carries the flags it was stored with.
        _result.add(_item);
      }
      // Returns a new list, which the caller may change freely.
      return _result;
    } finally {
      _cursor.close();
      // Releases the pooled query object after the cursor is closed, the same as in every other
      // read method.
      _statement.release();
    }
  }

  // The empty list means the database does not need any converter instances supplied for this
  // class. Dates are converted here through static calls on Converters instead.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
