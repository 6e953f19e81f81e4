/*
 * Room's concrete database for AppDatabase. createOpenHelper wires in a RoomOpenHelper whose
 * delegate creates, drops and checks the eleven tables, createInvalidationTracker names the same
 * tables for change notifications, and each DAO getter builds its DAO once and caches it in a
 * volatile field. Room calls the two create methods while the database is built, then opens the
 * file through the helper, which either creates the schema on first use or validates it in
 * onValidateSchema. clearAllTables deletes every row but keeps the tables, this instance and the
 * cached DAOs, which AppDatabase.reset relies on. Table names, column lists and the identity hash
 * must agree across createAllTables, dropAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables.
 */
package com.sap.content2go.model;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sap.content2go.model.daos.ActivityLogDao;
import com.sap.content2go.model.daos.ActivityLogDao_Impl;
import com.sap.content2go.model.daos.CardDao;
import com.sap.content2go.model.daos.CardDao_Impl;
import com.sap.content2go.model.daos.GlobalParameterDao;
import com.sap.content2go.model.daos.GlobalParameterDao_Impl;
import com.sap.content2go.model.daos.GroupDao;
import com.sap.content2go.model.daos.GroupDao_Impl;
import com.sap.content2go.model.daos.LogSettingsDao;
import com.sap.content2go.model.daos.LogSettingsDao_Impl;
import com.sap.content2go.model.daos.NewsDao;
import com.sap.content2go.model.daos.NewsDao_Impl;
import com.sap.content2go.model.daos.PasscodeSettingsDao;
import com.sap.content2go.model.daos.PasscodeSettingsDao_Impl;
import com.sap.content2go.model.daos.PerformedActionDao;
import com.sap.content2go.model.daos.PerformedActionDao_Impl;
import com.sap.content2go.model.daos.PlaceholderCardDao;
import com.sap.content2go.model.daos.PlaceholderCardDao_Impl;
import com.sap.content2go.model.daos.RenderingQueueDao;
import com.sap.content2go.model.daos.RenderingQueueDao_Impl;
import com.sap.content2go.model.daos.SubscriptionDao;
import com.sap.content2go.model.daos.SubscriptionDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of AppDatabase: creates and checks the schema of every table and hands
 * out one DAO of each kind, created on first use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and is set once by its getter under the lock on this instance.
  // Volatile lets the unlocked first check see a DAO that another thread has just published.
  private volatile CardDao _cardDao;

  private volatile GroupDao _groupDao;

  private volatile PasscodeSettingsDao _passcodeSettingsDao;

  private volatile SubscriptionDao _subscriptionDao;

  private volatile RenderingQueueDao _renderingQueueDao;

  private volatile NewsDao _newsDao;

  private volatile PerformedActionDao _performedActionDao;

  private volatile PlaceholderCardDao _placeholderCardDao;

  private volatile ActivityLogDao _activityLogDao;

  private volatile GlobalParameterDao _globalParameterDao;

  private volatile LogSettingsDao _logSettingsDao;

  // Builds the open helper from Room's configuration: the delegate below supplies the schema work,
  // the factory from the configuration makes the actual helper, and the configuration's name
  // decides which database file is opened.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1. A file at another version goes through Room's
    // migration handling, which can end in dropAllTables followed by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run over a file that already has the table without failing. Card
        // has twelve columns, with cardId as its only key column; INTEGER NOT NULL columns such as
        // lastRendered have no default, so every insert must give them a value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Card` (`cardId` TEXT NOT NULL, `cardTypeId` TEXT, `groupId` TEXT, `parameters` TEXT, `appLaunchURL` TEXT, `lastViewed` INTEGER, `widgetThumbnailSaved` INTEGER NOT NULL, `lastRendered` INTEGER NOT NULL, `refreshInterval` TEXT, `customTimeAndLocationEnabled` INTEGER NOT NULL, `hiddenAfterAction` INTEGER NOT NULL, `encryptionAlgorithm` TEXT, PRIMARY KEY(`cardId`))");
        // Group is an SQL keyword, which is why every statement quotes table names in backticks.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Group` (`groupId` TEXT NOT NULL, `displayedGroupId` TEXT, `cardIds` TEXT, `deckIndex` INTEGER NOT NULL, PRIMARY KEY(`groupId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PasscodeSettings` (`id` INTEGER NOT NULL, `passcodePolicy` TEXT, `passcodeLockTimeout` INTEGER NOT NULL, `passcodeExpiresAt` INTEGER NOT NULL, `passcodeSet` INTEGER NOT NULL, `passcodePolicyEnabled` INTEGER NOT NULL, `fingerprintAuthSet` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Subscription` (`cardTypeId` TEXT NOT NULL, `cardTypeName` TEXT, `description` TEXT, `subscribed` INTEGER NOT NULL, `customType` TEXT, `cardClass` TEXT, `subscribable` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, `actions` TEXT, `status` TEXT, `version` TEXT, `flavors` TEXT, `subscriptionParameters` TEXT, `customTimeAndLocationEnabled` INTEGER NOT NULL, `unsubscribable` INTEGER NOT NULL, PRIMARY KEY(`cardTypeId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RenderingQueueEntry` (`cardId` TEXT NOT NULL, `cardTypeId` TEXT, `status` TEXT, `priority` INTEGER NOT NULL, `indexInGroup` INTEGER NOT NULL, PRIMARY KEY(`cardId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` TEXT NOT NULL, `widgetTitle` TEXT, `widgetBody` TEXT, `widgetImage` TEXT, `timestamp` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PerformedAction` (`cardId` TEXT NOT NULL, `actionPerformed` TEXT, `state` TEXT, `actionParams` TEXT, `performedFromNotification` INTEGER NOT NULL, `behaviorAfterAction` TEXT, PRIMARY KEY(`cardId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PlaceholderCard` (`cardId` TEXT NOT NULL, `cardTypeId` TEXT, `groupId` TEXT, PRIMARY KEY(`cardId`))");
        // ActivityLog's key spans cardId and activityType, so one card can hold one row per
        // activity type, while PerformedAction above keeps at most one row per card.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ActivityLog` (`cardId` TEXT NOT NULL, `activityType` TEXT NOT NULL, `serverActionName` TEXT, `isPending` INTEGER NOT NULL, `isActivitySuccessful` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL, `title` TEXT, `subtitle` TEXT, PRIMARY KEY(`cardId`, `activityType`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GlobalParameter` (`name` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogSettings` (`id` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `level` TEXT, `expiration` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `fileCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room's bookkeeping table is created alongside the app tables, but dropAllTables never
        // drops it and clearAllTables never empties it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The same hash is passed twice after the delegate; on later opens the helper compares it
        // with this stored value and treats a difference as a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '622468232d59c77f2aa565903dc03aa1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops every table that createAllTables makes except room_master_table, then tells each
        // registered callback that a destructive migration took place.
        _db.execSQL("DROP TABLE IF EXISTS `Card`");
        _db.execSQL("DROP TABLE IF EXISTS `Group`");
        _db.execSQL("DROP TABLE IF EXISTS `PasscodeSettings`");
        _db.execSQL("DROP TABLE IF EXISTS `Subscription`");
        _db.execSQL("DROP TABLE IF EXISTS `RenderingQueueEntry`");
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `PerformedAction`");
        _db.execSQL("DROP TABLE IF EXISTS `PlaceholderCard`");
        _db.execSQL("DROP TABLE IF EXISTS `ActivityLog`");
        _db.execSQL("DROP TABLE IF EXISTS `GlobalParameter`");
        _db.execSQL("DROP TABLE IF EXISTS `LogSettings`");
        // mCallbacks can be null when no callbacks were added to the builder; the indexed loop
        // walks them in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after the tables exist, so callbacks see the fresh, empty schema.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Saves the opened handle first so the base class can run queries, then starts the
        // invalidation tracker on it so observers of the eleven tables are notified, and only then
        // lets callbacks see the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's full-text search sync triggers before a migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Validation builds the expected shape of each table and compares it with what
        // TableInfo.read finds in the file. The column arguments are name, SQL type, not-null
        // flag, position in the primary key (0 when the column is not part of it) and default
        // value; Card expects 12 columns, matching the map's initial size, with cardId at key
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsCard = new HashMap<String, TableInfo.Column>(12);
        _columnsCard.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("cardTypeId", new TableInfo.Column("cardTypeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("parameters", new TableInfo.Column("parameters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("appLaunchURL", new TableInfo.Column("appLaunchURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("lastViewed", new TableInfo.Column("lastViewed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("widgetThumbnailSaved", new TableInfo.Column("widgetThumbnailSaved", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("lastRendered", new TableInfo.Column("lastRendered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("refreshInterval", new TableInfo.Column("refreshInterval", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("customTimeAndLocationEnabled", new TableInfo.Column("customTimeAndLocationEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("hiddenAfterAction", new TableInfo.Column("hiddenAfterAction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("encryptionAlgorithm", new TableInfo.Column("encryptionAlgorithm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // These sets are empty because the schema declares no foreign keys or indices, so a file
        // whose table has any would not match.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCard = new TableInfo("Card", _columnsCard, _foreignKeysCard, _indicesCard);
        final TableInfo _existingCard = TableInfo.read(_db, "Card");
        // Checks stop at the first table that differs and return a failed result whose message
        // shows the expected and the found shape. The open then fails with that message, and the
        // later tables are not checked.
        if (! _infoCard.equals(_existingCard)) {
          return new RoomOpenHelper.ValidationResult(false, "Card(com.sap.content2go.model.entities.Card).\n"
                  + " Expected:\n" + _infoCard + "\n"
                  + " Found:\n" + _existingCard);
        }
        // Group's cardIds column is plain nullable TEXT, so the group's cards are stored together
        // in one text value.
        final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(4);
        _columnsGroup.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("displayedGroupId", new TableInfo.Column("displayedGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("cardIds", new TableInfo.Column("cardIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGroup.put("deckIndex", new TableInfo.Column("deckIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroup = new TableInfo("Group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final TableInfo _existingGroup = TableInfo.read(_db, "Group");
        if (! _infoGroup.equals(_existingGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "Group(com.sap.content2go.model.entities.Group).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        // PasscodeSettings is keyed by an INTEGER id, and every column except passcodePolicy is
        // NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPasscodeSettings = new HashMap<String, TableInfo.Column>(7);
        _columnsPasscodeSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("passcodePolicy", new TableInfo.Column("passcodePolicy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("passcodeLockTimeout", new TableInfo.Column("passcodeLockTimeout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("passcodeExpiresAt", new TableInfo.Column("passcodeExpiresAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("passcodeSet", new TableInfo.Column("passcodeSet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("passcodePolicyEnabled", new TableInfo.Column("passcodePolicyEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPasscodeSettings.put("fingerprintAuthSet", new TableInfo.Column("fingerprintAuthSet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPasscodeSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPasscodeSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPasscodeSettings = new TableInfo("PasscodeSettings", _columnsPasscodeSettings, _foreignKeysPasscodeSettings, _indicesPasscodeSettings);
        final TableInfo _existingPasscodeSettings = TableInfo.read(_db, "PasscodeSettings");
        if (! _infoPasscodeSettings.equals(_existingPasscodeSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "PasscodeSettings(com.sap.content2go.model.entities.PasscodeSettings).\n"
                  + " Expected:\n" + _infoPasscodeSettings + "\n"
                  + " Found:\n" + _existingPasscodeSettings);
        }
        // Subscription is the widest table, with 15 columns keyed by cardTypeId. Its INTEGER
        // columns are all NOT NULL, and its TEXT columns other than the key are nullable.
        final HashMap<String, TableInfo.Column> _columnsSubscription = new HashMap<String, TableInfo.Column>(15);
        _columnsSubscription.put("cardTypeId", new TableInfo.Column("cardTypeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("cardTypeName", new TableInfo.Column("cardTypeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("subscribed", new TableInfo.Column("subscribed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("customType", new TableInfo.Column("customType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("cardClass", new TableInfo.Column("cardClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("subscribable", new TableInfo.Column("subscribable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("hidden", new TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("actions", new TableInfo.Column("actions", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("flavors", new TableInfo.Column("flavors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("subscriptionParameters", new TableInfo.Column("subscriptionParameters", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("customTimeAndLocationEnabled", new TableInfo.Column("customTimeAndLocationEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSubscription.put("unsubscribable", new TableInfo.Column("unsubscribable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubscription = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubscription = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSubscription = new TableInfo("Subscription", _columnsSubscription, _foreignKeysSubscription, _indicesSubscription);
        final TableInfo _existingSubscription = TableInfo.read(_db, "Subscription");
        if (! _infoSubscription.equals(_existingSubscription)) {
          return new RoomOpenHelper.ValidationResult(false, "Subscription(com.sap.content2go.model.entities.Subscription).\n"
                  + " Expected:\n" + _infoSubscription + "\n"
                  + " Found:\n" + _existingSubscription);
        }
        // RenderingQueueEntry is keyed by cardId alone, so a card appears at most once in the
        // queue; priority and indexInGroup are required.
        final HashMap<String, TableInfo.Column> _columnsRenderingQueueEntry = new HashMap<String, TableInfo.Column>(5);
        _columnsRenderingQueueEntry.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenderingQueueEntry.put("cardTypeId", new TableInfo.Column("cardTypeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenderingQueueEntry.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenderingQueueEntry.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRenderingQueueEntry.put("indexInGroup", new TableInfo.Column("indexInGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRenderingQueueEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRenderingQueueEntry = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRenderingQueueEntry = new TableInfo("RenderingQueueEntry", _columnsRenderingQueueEntry, _foreignKeysRenderingQueueEntry, _indicesRenderingQueueEntry);
        final TableInfo _existingRenderingQueueEntry = TableInfo.read(_db, "RenderingQueueEntry");
        if (! _infoRenderingQueueEntry.equals(_existingRenderingQueueEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "RenderingQueueEntry(com.sap.content2go.model.entities.RenderingQueueEntry).\n"
                  + " Expected:\n" + _infoRenderingQueueEntry + "\n"
                  + " Found:\n" + _existingRenderingQueueEntry);
        }
        // News keeps timestamp as a nullable INTEGER, unlike lastRendered in Card and lastUpdated
        // in ActivityLog.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(5);
        _columnsNews.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("widgetTitle", new TableInfo.Column("widgetTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("widgetBody", new TableInfo.Column("widgetBody", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("widgetImage", new TableInfo.Column("widgetImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        if (! _infoNews.equals(_existingNews)) {
          return new RoomOpenHelper.ValidationResult(false, "News(com.sap.content2go.model.entities.News).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        // PerformedAction has six columns; besides the key, only performedFromNotification is
        // required.
        final HashMap<String, TableInfo.Column> _columnsPerformedAction = new HashMap<String, TableInfo.Column>(6);
        _columnsPerformedAction.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerformedAction.put("actionPerformed", new TableInfo.Column("actionPerformed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerformedAction.put("state", new TableInfo.Column("state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerformedAction.put("actionParams", new TableInfo.Column("actionParams", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerformedAction.put("performedFromNotification", new TableInfo.Column("performedFromNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPerformedAction.put("behaviorAfterAction", new TableInfo.Column("behaviorAfterAction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPerformedAction = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPerformedAction = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPerformedAction = new TableInfo("PerformedAction", _columnsPerformedAction, _foreignKeysPerformedAction, _indicesPerformedAction);
        final TableInfo _existingPerformedAction = TableInfo.read(_db, "PerformedAction");
        if (! _infoPerformedAction.equals(_existingPerformedAction)) {
          return new RoomOpenHelper.ValidationResult(false, "PerformedAction(com.sap.content2go.model.entities.PerformedAction).\n"
                  + " Expected:\n" + _infoPerformedAction + "\n"
                  + " Found:\n" + _existingPerformedAction);
        }
        // PlaceholderCard holds only the key and the type and group references, all as TEXT.
        final HashMap<String, TableInfo.Column> _columnsPlaceholderCard = new HashMap<String, TableInfo.Column>(3);
        _columnsPlaceholderCard.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceholderCard.put("cardTypeId", new TableInfo.Column("cardTypeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaceholderCard.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaceholderCard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaceholderCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaceholderCard = new TableInfo("PlaceholderCard", _columnsPlaceholderCard, _foreignKeysPlaceholderCard, _indicesPlaceholderCard);
        final TableInfo _existingPlaceholderCard = TableInfo.read(_db, "PlaceholderCard");
        if (! _infoPlaceholderCard.equals(_existingPlaceholderCard)) {
          return new RoomOpenHelper.ValidationResult(false, "PlaceholderCard(com.sap.content2go.model.entities.PlaceholderCard).\n"
                  + " Expected:\n" + _infoPlaceholderCard + "\n"
                  + " Found:\n" + _existingPlaceholderCard);
        }
        // The second key column appears here at key position 2, so a file whose key is only
        // cardId, or has the two columns in the other order, fails this check.
        final HashMap<String, TableInfo.Column> _columnsActivityLog = new HashMap<String, TableInfo.Column>(8);
        _columnsActivityLog.put("cardId", new TableInfo.Column("cardId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("activityType", new TableInfo.Column("activityType", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("serverActionName", new TableInfo.Column("serverActionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("isPending", new TableInfo.Column("isPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("isActivitySuccessful", new TableInfo.Column("isActivitySuccessful", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsActivityLog.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysActivityLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesActivityLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoActivityLog = new TableInfo("ActivityLog", _columnsActivityLog, _foreignKeysActivityLog, _indicesActivityLog);
        final TableInfo _existingActivityLog = TableInfo.read(_db, "ActivityLog");
        if (! _infoActivityLog.equals(_existingActivityLog)) {
          return new RoomOpenHelper.ValidationResult(false, "ActivityLog(com.sap.content2go.model.entities.ActivityLog).\n"
                  + " Expected:\n" + _infoActivityLog + "\n"
                  + " Found:\n" + _existingActivityLog);
        }
        // GlobalParameter maps a name to a value, and the value may be null.
        final HashMap<String, TableInfo.Column> _columnsGlobalParameter = new HashMap<String, TableInfo.Column>(2);
        _columnsGlobalParameter.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGlobalParameter.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGlobalParameter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGlobalParameter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGlobalParameter = new TableInfo("GlobalParameter", _columnsGlobalParameter, _foreignKeysGlobalParameter, _indicesGlobalParameter);
        final TableInfo _existingGlobalParameter = TableInfo.read(_db, "GlobalParameter");
        if (! _infoGlobalParameter.equals(_existingGlobalParameter)) {
          return new RoomOpenHelper.ValidationResult(false, "GlobalParameter(com.sap.content2go.model.entities.GlobalParameter).\n"
                  + " Expected:\n" + _infoGlobalParameter + "\n"
                  + " Found:\n" + _existingGlobalParameter);
        }
        // Like PasscodeSettings, LogSettings is keyed by an INTEGER id; level is its only nullable
        // column.
        final HashMap<String, TableInfo.Column> _columnsLogSettings = new HashMap<String, TableInfo.Column>(6);
        _columnsLogSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSettings.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSettings.put("level", new TableInfo.Column("level", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSettings.put("expiration", new TableInfo.Column("expiration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSettings.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogSettings.put("fileCount", new TableInfo.Column("fileCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogSettings = new TableInfo("LogSettings", _columnsLogSettings, _foreignKeysLogSettings, _indicesLogSettings);
        final TableInfo _existingLogSettings = TableInfo.read(_db, "LogSettings");
        if (! _infoLogSettings.equals(_existingLogSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "LogSettings(com.sap.content2go.model.entities.LogSettings).\n"
                  + " Expected:\n" + _infoLogSettings + "\n"
                  + " Found:\n" + _existingLogSettings);
        }
        // Reached only when all eleven tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "622468232d59c77f2aa565903dc03aa1", "622468232d59c77f2aa565903dc03aa1");
    // Passes the open callback to the factory together with the context and the file name, which
    // is content2go.db when the database is built by AppDatabase.getDatabase.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text tables and no views, so both maps are empty. The table list must name
    // every table, or writes to a table left out would not notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Card","Group","PasscodeSettings","Subscription","RenderingQueueEntry","News","PerformedAction","PlaceholderCard","ActivityLog","GlobalParameter","LogSettings");
  }

  // Empties every table in one transaction; the schema, this instance and its DAOs stay.
  @Override
  public void clearAllTables() {
    // Room's main-thread check runs before any work; because AppDatabase sets
    // allowMainThreadQueries, it lets a main-thread caller through.
    super.assertNotMainThread();
    // Getting the writable database opens the file if it is not open yet, which runs the open
    // callbacks above.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through Room, so when it ends the invalidation tracker learns
      // which tables changed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Card`");
      _db.execSQL("DELETE FROM `Group`");
      _db.execSQL("DELETE FROM `PasscodeSettings`");
      _db.execSQL("DELETE FROM `Subscription`");
      _db.execSQL("DELETE FROM `RenderingQueueEntry`");
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `PerformedAction`");
      _db.execSQL("DELETE FROM `PlaceholderCard`");
      _db.execSQL("DELETE FROM `ActivityLog`");
      _db.execSQL("DELETE FROM `GlobalParameter`");
      _db.execSQL("DELETE FROM `LogSettings`");
      // Marked successful only after all eleven deletes. If any delete throws, endTransaction
      // rolls every delete back and the exception propagates.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failure. The full checkpoint writes the write-ahead log back into the
      // main file, and VACUUM then rebuilds the file to reclaim freed pages; VACUUM cannot run
      // inside a transaction, so it is skipped while the caller still has one open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so that Room can
    // check, when the database is built, that every one of them was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CardDao.class, CardDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PasscodeSettingsDao.class, PasscodeSettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SubscriptionDao.class, SubscriptionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RenderingQueueDao.class, RenderingQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NewsDao.class, NewsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PerformedActionDao.class, PerformedActionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PlaceholderCardDao.class, PlaceholderCardDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ActivityLogDao.class, ActivityLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GlobalParameterDao.class, GlobalParameterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LogSettingsDao.class, LogSettingsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked creation: the unlocked read returns an existing DAO cheaply, and the second
  // check inside the lock stops two racing threads from each making one. The DAO is built with
  // this database instance, so clearAllTables leaves it usable.
  @Override
  public CardDao cardModel() {
    if (_cardDao != null) {
      return _cardDao;
    } else {
      synchronized(this) {
        if(_cardDao == null) {
          _cardDao = new CardDao_Impl(this);
        }
        return _cardDao;
      }
    }
  }

  // Same pattern as cardModel. All getters lock on this instance, so first calls to different
  // getters briefly wait on each other.
  @Override
  public GroupDao groupModel() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  // Callers can keep the returned object, since repeated calls return that same instance.
  @Override
  public PasscodeSettingsDao passcodeSettingsModel() {
    if (_passcodeSettingsDao != null) {
      return _passcodeSettingsDao;
    } else {
      synchronized(this) {
        if(_passcodeSettingsDao == null) {
          _passcodeSettingsDao = new PasscodeSettingsDao_Impl(this);
        }
        return _passcodeSettingsDao;
      }
    }
  }

  // The null check inside the lock must stay, because a thread can pass the outer check while
  // another thread is still creating the DAO.
  @Override
  public SubscriptionDao subscriptionModel() {
    if (_subscriptionDao != null) {
      return _subscriptionDao;
    } else {
      synchronized(this) {
        if(_subscriptionDao == null) {
          _subscriptionDao = new SubscriptionDao_Impl(this);
        }
        return _subscriptionDao;
      }
    }
  }

  // Once the DAO is set, it is returned without locking, so main-thread callers do not wait after
  // the first call.
  @Override
  public RenderingQueueDao renderingQueueModel() {
    if (_renderingQueueDao != null) {
      return _renderingQueueDao;
    } else {
      synchronized(this) {
        if(_renderingQueueDao == null) {
          _renderingQueueDao = new RenderingQueueDao_Impl(this);
        }
        return _renderingQueueDao;
      }
    }
  }

  // The volatile field is assigned only after the constructor returns, so no thread sees a
  // half-built DAO through the unlocked read.
  @Override
  public NewsDao newsModel() {
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        if(_newsDao == null) {
          _newsDao = new NewsDao_Impl(this);
        }
        return _newsDao;
      }
    }
  }

  // The field is never reset, so this DAO lives as long as the database object.
  @Override
  public PerformedActionDao performedActionModel() {
    if (_performedActionDao != null) {
      return _performedActionDao;
    } else {
      synchronized(this) {
        if(_performedActionDao == null) {
          _performedActionDao = new PerformedActionDao_Impl(this);
        }
        return _performedActionDao;
      }
    }
  }

  // Follows the shared lazy pattern, and only the first call pays for construction.
  @Override
  public PlaceholderCardDao placeholderCardModel() {
    if (_placeholderCardDao != null) {
      return _placeholderCardDao;
    } else {
      synchronized(this) {
        if(_placeholderCardDao == null) {
          _placeholderCardDao = new PlaceholderCardDao_Impl(this);
        }
        return _placeholderCardDao;
      }
    }
  }

  // Returns the DAO for the table with the two-column key, created once like the others.
  @Override
  public ActivityLogDao activityLogModel() {
    if (_activityLogDao != null) {
      return _activityLogDao;
    } else {
      synchronized(this) {
        if(_activityLogDao == null) {
          _activityLogDao = new ActivityLogDao_Impl(this);
        }
        return _activityLogDao;
      }
    }
  }

  // A null field only means that no caller has asked for this DAO yet.
  @Override
  public GlobalParameterDao globalParameterModel() {
    if (_globalParameterDao != null) {
      return _globalParameterDao;
    } else {
      synchronized(this) {
        if(_globalParameterDao == null) {
          _globalParameterDao = new GlobalParameterDao_Impl(this);
        }
        return _globalParameterDao;
      }
    }
  }

  // Last of the eleven getters; each one pairs with a field above and with an abstract method in
  // AppDatabase.
  @Override
  public LogSettingsDao logSettingsModel() {
    if (_logSettingsDao != null) {
      return _logSettingsDao;
    } else {
      synchronized(this) {
        if(_logSettingsDao == null) {
          _logSettingsDao = new LogSettingsDao_Impl(this);
        }
        return _logSettingsDao;
      }
    }
  }
}
