/*
 * Checks the rules the database's DAOs keep, running under Robolectric on a plain Application.
 * Each test starts from the shared database instance, emptied by reset() in setUp, then writes
 * through one DAO and reads back through the same or another. A DAO obtained before reset() must
 * keep working afterwards, because repositories hold on to their DAOs for the life of the process.
 */
package com.sap.content2go.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sap.content2go.model.daos.ActivityLogDao;
import com.sap.content2go.model.daos.CardDao;
import com.sap.content2go.model.daos.GroupDao;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.entities.LogSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

/**
 * The rules of the database that the model's jobs rest on, on a plain Application: the database
 * needs none of CardsApplication's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {
    /**
     * The Robolectric application, passed to getDatabase and reset.
     */
    private Context mContext;
    private AppDatabase mDatabase;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDatabase = AppDatabase.getDatabase(mContext);
        // The instance outlives a single test, so rows written by an earlier test would otherwise
        // still be present here.
        mDatabase.reset(mContext);
    }

    @Test
    public void resetEmptiesTheTablesAndKeepsTheDaosTheRepositoriesHold() {
        // This DAO is taken before the reset and used after it, which proves the reset leaves
        // existing DAO handles valid.
        CardDao cards = mDatabase.cardModel();
        cards.insertCard(new Card("c1", "t1", "g1", new Date(0), 0L, "Never"));
        mDatabase.logSettingsModel().setLogSettings(new LogSettings(true, "WARN", 1, 1, 2));

        mDatabase.reset(mContext);

        // The reset must empty the tables in place rather than build a new instance, or
        // repositories would keep a stale database.
        assertSame(mDatabase, AppDatabase.getDatabase(mContext));
        assertTrue(cards.getAllCards().isEmpty());
        // Null means the log settings table holds no row at all.
        assertNull(mDatabase.logSettingsModel().getLogSettings());
        cards.insertCard(new Card("c2", "t1", "g1", new Date(0), 0L, "Never"));
        assertEquals("c2", cards.getAllCards().get(0).getCardId());
    }

    @Test
    public void groupsComeBackInDeckOrderWithTheirCards() {
        GroupDao groups = mDatabase.groupModel();
        // Groups are inserted out of deck order, with deck indexes 1 and 0, so index 1 of the
        // returned list is "second", the group with the higher index.
        groups.insertGroup(new Group("second", "Second", "c2", 1));
        groups.insertGroup(new Group("first", null, "c1", 0));
        Group second = groups.getAllGroups().get(1);
        second.addCardId(5, "c3");
        // Moving "second" to index 2 frees index 1 for "between", so the expected order becomes
        // first (0), between (1), second (2).
        second.setDeckIndex(2);
        groups.updateGroup(second);
        groups.insertGroup(new Group("between", "Between", "c4", 1));

        List<Group> stored = groups.getAllGroups();
        assertEquals("first", stored.get(0).getGroupId());
        assertEquals("between", stored.get(1).getGroupId());
        assertEquals("second", stored.get(2).getGroupId());
        assertEquals("c3", stored.get(2).getCardIds().get(5));
        // The group is deleted by passing back the entity that was read, and the count drops from
        // three to two.
        groups.deleteGroup(stored.get(1));
        assertEquals(2, groups.getAllGroups().size());
    }

    @Test
    public void anActivityIsFoundAgainByItsCardAndType() {
        ActivityLogDao activities = mDatabase.activityLogModel();
        // Both entries belong to card c1 and differ only in type, so a lookup must match on both
        // the card and the type.
        activities.insertActivity(new ActivityLog("c1", ActivityLog.ActivityType.SERVER_ACTION, true, false, "Order", null));
        activities.insertActivity(new ActivityLog("c1", ActivityLog.ActivityType.CARD_DELETED, true, false, "Order", null));

        ActivityLog action = activities.getActivity("c1", ActivityLog.ActivityType.SERVER_ACTION);
        action.setPending(false);
        action.setActivitySuccessful(true);
        activities.updateActivity(action);

        // Only the CARD_DELETED entry is still pending, because the SERVER_ACTION entry was
        // updated to not pending.
        List<ActivityLog> pending = activities.getPendingActivities();
        assertEquals(1, pending.size());
        assertEquals(ActivityLog.ActivityType.CARD_DELETED, pending.get(0).getActivityType());
        assertTrue(activities.getActivity("c1", ActivityLog.ActivityType.SERVER_ACTION).isActivitySuccessful());
        assertFalse(activities.getActivity("c1", ActivityLog.ActivityType.CARD_DELETED).isActivitySuccessful());
        // A card and type pair with no stored row gives null rather than an exception.
        assertNull(activities.getActivity("c2", ActivityLog.ActivityType.SERVER_ACTION));
    }
}
