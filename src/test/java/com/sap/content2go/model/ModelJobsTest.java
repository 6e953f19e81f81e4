/*
 * Runs the model's jobs end to end in demo mode, through ModelHelper, JsonUtils and the
 * repositories. Most of these calls do their work on the disk or background threads and report
 * back through callbacks posted to the main looper. await() captures a callback's value in an
 * AtomicReference, and settle() drains the disk thread and the main looper, so chained callbacks
 * finish before the assertions run. Tests that call methods without a callback call settle()
 * themselves before reading anything back.
 */
package com.sap.content2go.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.GlobalParameter;
import com.sap.content2go.model.entities.LogSettings;
import com.sap.content2go.model.entities.PerformedAction;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.JsMessageAttributes;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.activities.ActivityLogRepository;
import com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.rendering.RenderingQueueCardObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The model's jobs (B7) through ModelHelper and the repositories, as CardsApplication starts them,
 * in demo mode.
 */
@RunWith(HostRunner.class)
public class ModelJobsTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Switching to demo mode posts work of its own, so that work is settled before any test
        // begins.
        ModelHelper.setDemoMode(true, mContext);
        settle();
    }

    @Test
    public void cardsFromADeckZipAreStoredAndReadBack() throws Exception {
        // A LinkedHashMap keeps the entries in insertion order, so the zip manifest is written as
        // the first entry.
        Map<String, String> entries = new LinkedHashMap<>();
        // Both instances are marked "added", so extractDeckChanges is expected to list exactly
        // these two under ADDED.
        entries.put("zipManifest.json", "{\"version\":\"1\",\"cardClasses\":[{\"id\":\"k\",\"status\":\"added\","
                + "\"types\":[{\"id\":\"typeA\",\"status\":\"added\",\"instances\":["
                + "{\"id\":\"cardA\",\"status\":\"added\"},{\"id\":\"cardB\",\"status\":\"added\"}]}]}]}");
        entries.put("types/typeA/cardTypeManifest.json", "{\"id\":\"typeA\",\"name\":\"Orders\",\"type\":\"STANDARD\"}");
        entries.put("instances/cardA/cardManifest.json", "{\"cardId\":\"cardA\",\"type\":\"typeA\",\"groupName\":\"orders\","
                + "\"appLaunchURL\":\"orders://4711\",\"id\":\"4711\"}");
        // CardRefreshInterval becomes the card's refresh interval, and the remaining parameters
        // feed the business-id string checked below.
        entries.put("instances/cardA/parameterManifest.json", "{\"parameters\":{\"CardRefreshInterval\":\"Weekly\",\"IDx\":\"DE\"}}");
        entries.put("instances/cardB/cardManifest.json", "{\"cardId\":\"cardB\",\"type\":\"typeA\",\"groupName\":\"orders\"}");
        entries.put("instances/cardB/parameterManifest.json", "{\"parameters\":{\"CardRefreshInterval\":\"Hourly\"}}");
        // The zip is written into the files directory, where extractOldestZip("DECK_ZIP") picks it
        // up as the only pending deck zip.
        writeZip(new File(mContext.getFilesDir(), "cards_1000.zip"), entries);

        assertTrue(FileSystemUtils.extractOldestZip("DECK_ZIP"));
        ArrayList<RenderingQueueCardObject> added = JsonUtils.extractDeckChanges().get(JsonUtils.ZipStatus.ADDED);
        assertEquals(2, added.size());
        for (RenderingQueueCardObject rendered : added) {
            storeRenderedCard(rendered.getCardId(), rendered.getCardTypeId());
            // Settling after each card matters: the first card creates the "orders" group, so the
            // second card takes the existing-group branch of storeRenderedCard and the group ends
            // up with 2 cards.
            settle();
        }

        assertEquals("orders", ModelHelper.getCard("cardA").getGroupId());
        assertEquals(2, ModelHelper.getGroup("orders").size());
        // read back from the database, as a restart does
        Card storedA = AppDatabase.getDatabase(mContext).cardModel().findCardsWithCardTypeId("typeA").stream()
                .filter(card -> card.getCardId().equals("cardA")).findFirst().get();
        // "Weekly" comes from cardA's parameterManifest, not from cardB's "Hourly".
        assertEquals("Weekly", storedA.getRefreshInterval());
        // This is the string that storeRenderedCard built from cardA's business ids and stored as
        // the card's parameters.
        assertEquals("2:4:2:4711DE", storedA.getParameters());
        // The same string, together with the card type, must find the card again through the query
        // that matches stored parameters.
        ArrayList<Card> found = await(callback -> ModelHelper.getCardsWithBusinessIdParametersAndCardTypeId(
                "2:4:2:4711DE", "typeA", callback::set));
        assertEquals("cardA", found.get(0).getCardId());
    }

    @Test
    public void subscriptionsAreStoredAndTheirStatusChanges() throws Exception {
        SubscriptionsRepository repository = RepositoriesHelper.getSubscriptionsRepository(mContext);
        // In demo mode, updateSubscriptions returns the offered subscriptions and also stores
        // them, so a later read returns the same number.
        Subscription[] offered = await(callback -> repository.updateSubscriptions(callback::set));
        assertTrue(offered.length > 0);
        Subscription[] stored = await(callback -> repository.getSubscriptions(callback::set));
        assertEquals(offered.length, stored.length);

        String cardTypeId = offered[0].cardTypeId;
        boolean subscribed = offered[0].subscribed;
        // This update has no callback, so settle() is needed before the subscription is read back.
        repository.updateSubscribedStatus(cardTypeId, !subscribed);
        settle();
        Subscription changed = await(callback -> repository.getSubscription(cardTypeId, callback::set));
        assertEquals(!subscribed, changed.subscribed);
        // Only the subscribed flag changes; the card type name stays as it was.
        assertEquals(offered[0].cardTypeName, changed.cardTypeName);
    }

    @Test
    public void aPerformedActionIsStoredWithItsActivityLogEntry() throws Exception {
        ActivityLogRepository activityLog = RepositoriesHelper.getActivityLogRepository(mContext);
        ActionsRepository actions = RepositoriesHelper.getActionsRepository(mContext);
        CountDownLatch sent = new CountDownLatch(1);
        // The latch is released only when the send succeeds; a failure leaves it closed, and the
        // await below then fails after 10 seconds.
        actions.onActionsRendered("cardX", "typeX", "approve", "ApproveOrder", "Approve", null, null,
                new JSONObject().put("comment", "ok"), false, PerformedAction.BehaviorAfterAction.INACTIVE,
                null, new ActionsRepository.SendActionCallback() {
                    @Override
                    public void onSuccess() {
                        sent.countDown();
                    }

                    @Override
                    public void onFailureOrBadResponse(ActionsRepository.ActionFailedReason reason) {
                    }
                });
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // The activity log entry may be written after onSuccess fires, so the threads are settled
        // before it is read.
        settle();

        ArrayList<ActivityLog> activities = await(callback -> activityLog.getAllActivities(callback::set));
        // The test filters by card id, because other activities may already be in the log.
        ActivityLog entry = activities.stream().filter(a -> a.getCardId().equals("cardX")).findFirst().get();
        assertEquals(ActivityLog.ActivityType.SERVER_ACTION, entry.getActivityType());
        assertEquals("Approve", entry.getServerActionName());
        assertTrue(entry.isActivitySuccessful());
        assertFalse(entry.isPending());
        // demo mode drops the performed action once the (pretend) server took it
        assertNull(await(callback -> actions.getPerformedAction("cardX", callback::set)));
    }

    @Test
    public void aGlobalParameterIsStoredAndReadBackAfterARestart() throws Exception {
        // insertGlobalParameter has no callback, so the write is settled before a second
        // repository reads it.
        RepositoriesHelper.getGlobalParametersRepository(mContext).insertGlobalParameter("plant", "1000");
        settle();
        // a fresh repository has no cache, so it reads the database
        GlobalParametersRepository restarted =
                new com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepositoryImpl(mContext);
        GlobalParameter parameter = await(callback -> restarted.getGlobalParameter("plant", callback::set));
        assertEquals("1000", parameter.getValue());
        // A name that was never stored comes back as null.
        assertNull(await(callback -> restarted.getGlobalParameter("region", callback::set)));
    }

    @Test
    public void aGlobalParameterStoredAgainReadsItsNewValueAndTheListKeepsTheOthers() throws Exception {
        GlobalParametersRepository repository =
                new com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepositoryImpl(mContext);
        repository.insertGlobalParameter("plant", "1000");
        repository.insertGlobalParameter("region", "EMEA");
        // Storing "plant" a second time replaces the value 1000 with 2000 instead of adding
        // another row.
        repository.insertGlobalParameter("plant", "2000");
        settle();
        GlobalParameter plant = await(callback -> repository.getGlobalParameter("plant", callback::set));
        assertEquals("2000", plant.getValue());
        // after a restart, one lookup caches a single parameter, and the full list still has both
        GlobalParametersRepository restarted =
                new com.sap.content2go.model.repositories.globalparameters.GlobalParametersRepositoryImpl(mContext);
        await(callback -> restarted.getGlobalParameter("region", callback::set));
        ArrayList<GlobalParameter> all = await(callback -> restarted.getAllGlobalParameters(callback::set));
        // The result is 2, not 3, because the second insert of "plant" replaced the first, and
        // loading "region" alone into the cache does not shorten the full list.
        assertEquals(2, all.size());
    }

    @Test
    public void logSettingsAreStoredBounded() throws Exception {
        LogModel logModel = RepositoriesHelper.getLogModel(mContext);
        // The values are deliberately out of range; the stored row is expected to hold them
        // clamped.
        logModel.updateLogSettings(mContext, false, "WARN", 7, 0, 500);
        settle();
        LogSettings stored = AppDatabase.getDatabase(mContext).logSettingsModel().getLogSettings();
        assertNotNull(stored);
        assertEquals("WARN", stored.getLevel());
        // Bounded values: the stored file size and count are expected at 1 and 99, not the 0 and
        // 500 that were passed.
        assertEquals(1, stored.getFileSize());
        assertEquals(99, stored.getFileCount());
    }

    /** Stores a rendered card the way DeckPresenter.onCardRendered does. */
    private static void storeRenderedCard(String cardId, String cardTypeId) {
        // The message carries the same fields the rendering callback would supply; the group id is
        // read from the card's manifest groupName.
        JsMessageAttributes message = new JsMessageAttributes();
        message.cardId = cardId;
        message.cardTypeId = cardTypeId;
        message.groupId = JsonUtils.getCardManifest(cardId).groupName;
        // The rest runs inside the group-name callback, after the group's display name has been
        // resolved.
        ModelHelper.getGroupName(message.groupId, cardTypeId, groupName -> {
            JSONObject businessIds = JsonUtils.getBusinessIdsFromParameters(cardId);
            String businessIdsString = null;
            // An empty business-id object leaves the string null; only non-empty ids are sorted
            // and modified.
            if (businessIds.length() > 0) {
                businessIdsString = JsonUtils.getModifiedBusinessIds(JsonUtils.getSortedBusinessIds(businessIds));
            }
            String appLaunchUrl = JsonUtils.getAppLaunchUrl(cardId);
            // If the group already exists, the card is added to it; otherwise a new group is
            // created for it.
            if (ModelHelper.getGroup(message.groupId) != null) {
                ModelHelper.insertCardToExistingGroup(message, businessIdsString, appLaunchUrl, -1, groupName, null, () -> { });
            } else {
                ModelHelper.insertCardToNewGroup(message, businessIdsString, appLaunchUrl, groupName, null, () -> { });
            }
        });
    }

    /**
     * A test callback that may throw checked exceptions, which a plain lambda would not allow.
     */
    private interface Call<T> {
        void start(AtomicReference<T> result) throws Exception;
    }

    /** Runs a call whose callback sets the result, then waits until the model's threads are done. */
    private static <T> T await(Call<T> call) throws Exception {
        // The callback can run on another thread and the lambda needs an effectively final holder,
        // so an AtomicReference is used.
        AtomicReference<T> result = new AtomicReference<>();
        call.start(result);
        settle();
        // This stays null if the callback never ran or reported null, which the assertNull checks
        // rely on.
        return result.get();
    }

    /** Waits for the disk thread and the background threads, and runs what they posted to the main thread. */
    private static void settle() throws Exception {
        // Each round drains one hop of disk work followed by main-thread work, so chains up to
        // four hops deep finish.
        for (int i = 0; i < 4; i++) {
            CountDownLatch disk = new CountDownLatch(1);
            // The latch task is queued behind earlier disk work, so once it runs, the work
            // submitted before it has run too.
            AppExecutors.doOnDiskThread(disk::countDown);
            assertTrue(disk.await(10, TimeUnit.SECONDS));
            // This runs the callbacks that the disk work posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void writeZip(File zip, Map<String, String> entries) throws Exception {
        // Closing the stream through try-with-resources writes the zip's central directory, which
        // the extractor needs in order to read the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Each key is the path inside the zip, such as instances/cardA/cardManifest.json.
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }
}
