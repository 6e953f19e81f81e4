package com.sap.content2go.model;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.google.gson.Gson;
import com.sap.cloud.mobile.foundation.securestore.OpenFailureException;
import com.sap.cloud.mobile.onboarding.passcode.PasscodePolicy;
import com.sap.content2go.CardNetworkDeleteObserver;
import com.sap.content2go.CardsModelObserver;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.encryption.AesHelper;
import com.sap.content2go.encryption.RsaHelper;
import com.sap.content2go.encryption.SecureStoreHelper;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.logging.LogModel;
import com.sap.content2go.model.daos.CardDao;
import com.sap.content2go.model.daos.GroupDao;
import com.sap.content2go.model.daos.RenderingQueueDao;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.entities.News;
import com.sap.content2go.model.entities.PasscodeSettings;
import com.sap.content2go.model.entities.RenderingQueueEntry;
import com.sap.content2go.model.json.CardAttributesJson;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.CardManifestParameters;
import com.sap.content2go.model.json.JsMessageAttributes;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.ManifestAction;
import com.sap.content2go.model.json.NewsManifest;
import com.sap.content2go.model.json.SearchWord;
import com.sap.content2go.model.json.SubscriptionFlavor;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.time.TimeModel;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModelHelper {

    /**
     * Instrumentation tests can register this resource. Espresso treats it as idle only while its
     * counter is zero.
     */
    public static final CountingIdlingResource sDatabaseIdlingResource = new CountingIdlingResource("IDLING_RESOURCE_DATABASE");

    /**
     * This is milliseconds per day: 1000 * 60 * 60 * 24 = 86,400,000. It fits in an int, and the
     * period calculations promote it to long.
     */
    private static final long MILLISECONDS_MULTIPLIER = 1000 * 60 * 60 * 24;

    /**
     * These are the card IDs read by generateDemoNews, and the news list follows this order.
     */
    private static final ArrayList<String> CARD_INSTANCES_WITH_NEWS = new ArrayList<>(Arrays.asList(

            "22B7E06D-BE08-4C85-BE6F-3DA0F7A98F7D",
            "CC78EBBE-345A-44A7-B426-B0519320E119",
            "61A84D1C-A3CE-47A5-BD27-FFBB96C8C42F"

    ));

    private static final String IDLING_RESOURCE_DATABASE = "IDLING_RESOURCE_DATABASE";
    private static final String SPOTLIGHT_SEARCH_ID = "Spotlight.Search";
    /**
     * These keys are read from the "passwordPolicy" object in updateClientPolicies and must match
     * the server's field names.
     */
    private static final String PASSCODE_POLICY_DEFAULT_ALLOWED = "passwordPolicyDefaultPasswordAllowed";
    private static final String PASSCODE_POLICY_DIGIT_REQUIRED = "passwordPolicyDigitRequired";
    private static final String PASSCODE_POLICY_EXPIRES_IN_N_DAYS = "passwordPolicyExpiresInNDays";
    private static final String PASSCODE_POLICY_FINGERPRINT_ENABLED = "passwordPolicyFingerprintEnabled";
    private static final String PASSCODE_POLICY_LOCK_TIMEOUT = "passwordPolicyLockTimeout";
    private static final String PASSCODE_POLICY_IS_DIGITS_ONLY = "passwordPolicyIsDigitsOnly";
    private static final String PASSCODE_POLICY_LOWER_REQUIRED = "passwordPolicyLowerRequired";
    private static final String PASSCODE_POLICY_MIN_LENGTH = "passwordPolicyMinLength";
    private static final String PASSCODE_POLICY_MIN_UNIQUE_CHARS = "passwordPolicyMinUniqueChars";
    private static final String PASSCODE_POLICY_RETRY_LIMIT = "passwordPolicyRetryLimit";
    private static final String PASSCODE_POLICY_SPECIAL_REQUIRED = "passwordPolicySpecialRequired";
    private static final String PASSCODE_POLICY_UPPER_REQUIRED = "passwordPolicyUpperRequired";

    private static final Logger sLogger = LoggerFactory.getLogger(ModelHelper.class);

    /**
     * This is set as soon as init returns, while the caches are still being loaded on the disk
     * thread. True therefore does not mean that sCachedGroups or sCachedCards are populated.
     */
    private static boolean sInitialized = false;

    private static AppDatabase sDatabase;
    private static SecureStoreHelper sSecureStoreHelper;
    private static LocationModel sLocationModel;
    private static TimeModel sTimeModel;
    private static RelatedCardsModel sRelatedCardsModel;
    private static LogModel sLogModel;
    private static SubscriptionsRepository sSubscriptionsRepository;
    private static ActionsRepository sActionsRepository;
    private static PlaceholderCardRepository sPlaceholderCardRepository;
    private static CardsModelObserver sCardsObserver;
    @Nullable private static CardNetworkDeleteObserver sCardNetworkDeleteObserver;
    // In-memory caches of groups, cards and search words for quick access
    private static List<Group> sCachedGroups = new ArrayList<>();
    private static List<Card> sCachedCards = new ArrayList<>();
    private static List<SearchWord> sCachedSearchWords = new ArrayList<>();
    /**
     * This is null until loaded by init or set by setPasscodeSettings, and clearUserData resets it
     * to null.
     */
    private static PasscodeSettings sCachedPasscodeSettings;

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ModelHelper() {
        throw new AssertionError("ModelHelper should be used statically, not instantiated!");
    }

    public static void init(Context context) {

        sDatabase = AppDatabase.getDatabase(context);

        sSecureStoreHelper = new SecureStoreHelper(context);

        sLocationModel = RepositoriesHelper.getLocationModel(context);

        sTimeModel = RepositoriesHelper.getTimeModel(context);

        sRelatedCardsModel = RepositoriesHelper.getRelatedCardsModel();

        sLogModel = RepositoriesHelper.getLogModel(context);

        sSubscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(context);

        sActionsRepository = RepositoriesHelper.getActionsRepository(context);

        sPlaceholderCardRepository = RepositoriesHelper.getPlaceHolderCardRepository(context);

        SharedPrefsUtils.init(context);

        FileSystemUtils.init(context);

        NetworkingHelper.init(context);

        // Record whether the device has a fingerprint sensor
        boolean isHardwareDetected = FingerprintManagerCompat.from(context).isHardwareDetected();
        SharedPrefsUtils.setHasFingerprintSensor(isHardwareDetected);

        // sDatabase and FileSystemUtils must be set up before this task is posted, because the
        // task uses both. The repositories used by insertCard and getGroupName are also assigned
        // above for the same reason.
        AppExecutors.doOnDiskThread(() -> {
            sCachedGroups = sDatabase.groupModel().getAllGroups();
            sCachedCards = sDatabase.cardModel().getAllCards();
            sCachedPasscodeSettings = sDatabase.passcodeSettingsModel().getPasscodeSettings();

            // Recovery runs only when the database has no groups at all. If groups exist but some
            // cards are missing, nothing is re-added.
            if (sCachedGroups.isEmpty()) {
                // Cards without any groups are stale, so clear them
                if (!sCachedCards.isEmpty()) {
                    CardDao cardModel = sDatabase.cardModel();
                    cardModel.deleteAllCards();
                    sCachedCards = cardModel.getAllCards();
                }

                // Re-add cards whose files exist on storage but which are missing from the database
                String cardManifestContents;
                for (String cardId : FileSystemUtils.getCardIdsFromImageFiles()) {
                    cardManifestContents = FileSystemUtils.getCardManifestContents(cardId);
                    CardManifest cardManifest = new Gson().fromJson(cardManifestContents, CardManifest.class);
                    // Cards whose manifest parses to null are skipped. Each remaining card is
                    // re-added with a null encryption algorithm.
                    if (cardManifest != null) {
                        sLogger.debug("Card " + cardId + " present in filesystem but not database. Adding to database");
                        String cardTypeId = cardManifest.type;
                        // When the manifest has no group name, the card-type ID is used as the
                        // group ID.
                        String groupName = cardManifest.groupName != null ? cardManifest.groupName : cardTypeId;
                        getGroupName(groupName, cardTypeId, groupDisplayName -> {
                            JSONObject parameters = JsonUtils.getBusinessIdsFromParameters(cardId);
                            String businessIds = null;
                            if (parameters.length() > 0) {
                                parameters = JsonUtils.getSortedBusinessIds(parameters);
                                businessIds = JsonUtils.getModifiedBusinessIds(parameters);
                            }
                            String appLaunchUrl = JsonUtils.getAppLaunchUrl(cardId);
                            // insertCard adds a new group to sCachedGroups before its disk work. A
                            // later card of the same group recovered in this loop finds the group
                            // here, provided the earlier callback has already run.
                            Group group = getGroup(groupName);
                            if (group != null) {
                                // Add card to existing group
                                JsMessageAttributes attributes = new JsMessageAttributes();
                                attributes.cardId = cardId;
                                attributes.cardTypeId = cardTypeId;
                                attributes.groupId = groupName;
                                insertCardToExistingGroup(attributes, businessIds, appLaunchUrl, -1, groupDisplayName, null, () -> {
                                    // Do nothing here
                                });
                            } else {
                                // Add card to a new group
                                JsMessageAttributes attributes = new JsMessageAttributes();
                                attributes.cardId = cardId;
                                attributes.cardTypeId = cardTypeId;
                                attributes.groupId = groupName;
                                insertCardToNewGroup(attributes, businessIds, appLaunchUrl, groupDisplayName, null, () -> {
                                    // Do nothing here
                                });
                            }
                        });
                    }
                }
            }
        });

        // See sInitialized: the disk-thread cache load above may still be running when this is
        // set.
        sInitialized = true;
    }

    public interface DataClearedCallback {
        void onDataCleared();
    }

    /**
     * Clear all user data: secure store, database, shared preferences, caches and files.
     * @param context Used to reset the secure store
     * @param clearedCallback the callback for the data cleared
     */
    public static void clearUserData(Context context, DataClearedCallback clearedCallback) {
        // The secure store and database are reset on the calling thread. The caches are cleared
        // later on the disk thread, so getters can return stale entries until then.
        sSecureStoreHelper.reset(context);
        sDatabase.reset(context);

        SharedPrefsUtils.reset(context);
        AppExecutors.doOnDiskThread(() -> {
            sCachedGroups = new ArrayList<>();
            sCachedCards = new ArrayList<>();
            sCachedSearchWords = new ArrayList<>();
            sCachedPasscodeSettings = null;
            sLogModel.reset();
            sLocationModel.reset();
            sTimeModel.reset();
            sRelatedCardsModel.reset();
            sPlaceholderCardRepository.deleteAllPlaceholderCards();

            FileSystemUtils.deleteAllCardAttributesFiles();
            FileSystemUtils.deleteAllCardImageFiles();
            FileSystemUtils.deleteCardFilesAndZips();
            FileSystemUtils.deleteAllWidgetFiles();

            // This runs on the disk thread, after all files have been deleted.
            clearedCallback.onDataCleared();
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void setCardsObserver(CardsModelObserver observer) {
        sCardsObserver = observer;
    }

    public static void setCardNetworkDeleteObserver(CardNetworkDeleteObserver observer) {
        sCardNetworkDeleteObserver = observer;
    }

    /**
     * Get a list containing the groups stored in the model. This retrieves from the in-memory
     * cache so it is not necessary to use a callback. This also returns a new list so that
     * the internal list in the model cannot be modified.
     * Callees should not modify the entries returned by this method
     */
    public static synchronized List<Group> getAllGroups() {
        return new ArrayList<>(sCachedGroups);
    }

    /**
     * Get a list containing the cards stored in the model. This retrieves from the in-memory cache
     * so it is not necessary to use a callback. This also returns a new list so that the
     * internal list in the model cannot be modified.
     *
     * Callees should not modify the entries returned by this method
     */
    public static synchronized List<Card> getAllCards() {
        return new ArrayList<>(sCachedCards);
    }

    /**
     * Get a group with the provided group ID. This retrieves from the in-memory cache so it is
     * not necessary to use a callback.
     *
     * @return got group or, null if there was no such group
     */
    @Nullable
    public static synchronized Group getGroup(String groupId) {
        for (Group group : sCachedGroups) {
            if (group.getGroupId().equals(groupId)) {
                // Only want a single group per group ID
                return group;
            }
        }
        // Couldn't find group
        return null;
    }

    /**
     * Get the card with the provided ID. This retrieves from the in-memory cache so it is not
     * necessary to use a callback.
     *
     * @return got card or, null if there was no such card
     */
    @Nullable
    public static synchronized Card getCard(String cardId) {
        for (Card card : sCachedCards) {
            if (card.getCardId().equals(cardId)) {
                // Only want a single card per card ID
                return card;
            }
        }
        // Couldn't find card
        return null;
    }

    public static boolean cardExists(String cardId) {
        return getCard(cardId) != null;
    }


    /**
     * Get the cards with the provided cardTypeId. This queries the database and is asynchronous.
     *
     * @param callback is given list containing the cards with the card-type ID
     */
    public static void getCardsWithCardTypeId(final String cardTypeId, final Card.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.cardModel().findCardsWithCardTypeId(cardTypeId))));
    }

    /**
     * Get cards with businessId parameters and card-type ID
     * @param businessIdParameters - The card's business id parameters
     * @param cardTypeId - The card's card-type ID
     * @param callback - Given the cards with matching businessId parameters and card-type ID
     */
    public static void getCardsWithBusinessIdParametersAndCardTypeId(final String businessIdParameters, final String cardTypeId, final Card.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.cardModel().findCardWithBusinessIdParametersAndCardTypeId(businessIdParameters, cardTypeId))));
    }

    /**
     * Get cards with appLaunchUrl and card-type ID
     * @param appLaunchUrl - The card's appLaunchUrl
     * @param cardTypeId - The card's card-type ID
     * @param callback - Given the cards with matching appLaunchUrl and card-type ID
     */
    public static void getCardsWithAppLaunchUrlAndCardTypeId(final String appLaunchUrl, final String cardTypeId, final Card.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.cardModel().findCardWithAppLaunchURLAndCardTypeId(appLaunchUrl, cardTypeId))));
    }

    /**
     * Get a list containing the recently viewed cards stored in the model. This queries the database
     * and is asynchronous.
     */
    public static void getRecentlyViewedCards(final Card.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.cardModel().getRecentlyViewedCards())));
    }

    /**
     * Get a list of cards for which widget thumbnails have not been saved yet. This queries the
     * database on the disk thread and passes a new list to the callback.
     */
    static void getWidgetThumbnailsNotSavedCards(final Card.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.cardModel().getWidgetThumbnailsNotSavedCards())));
    }

    /**
     * Null is returned both for an unknown card and for a card with no recorded algorithm.
     */
    @Nullable
    public static String getCardAlgorithm(String cardId) {
        Card card = getCard(cardId);
        if (card != null) {
            return card.getEncryptionAlgorithm();
        }
        return null;
    }

    /**
     * Add card to existing group. The {@code onCardInserted} callback and the
     * callback for getGroupName are both possibly run on the disk thread (i.e. {@link #getGroupName}
     * could return onGroupNameFetched immediately so there is no guarantee that whatever operation
     * you want to run in {@code onCardInserted} is not also run on the disk thread.
     */
    public static void insertCardToExistingGroup(JsMessageAttributes message, String businessIdParametersString, String appLaunchUrl, int sparseIndexWithinGroup, String groupName, @Nullable String fieldAlgorithmDescription, Runnable onCardInserted) {
        // The group is found by message.groupId. The groupName parameter only becomes the
        // displayed group ID.
        Group group = getGroup(message.groupId);
        // onCardInserted is not run when the group is missing, so a caller waiting on it is never
        // notified.
        if (group == null) {
            sLogger.error("Failed to add card to group with ID " + message.groupId + " because could not find group with that ID");
            return;
        }
        group.addCardId(sparseIndexWithinGroup, message.cardId);
        group.setDisplayedGroupId(groupName);
        insertCard(message, businessIdParametersString, appLaunchUrl, group, false, fieldAlgorithmDescription, onCardInserted);
    }

    /**
     * Add a card to a new group. The {@code onCardInserted} callback and the
     * callback for getGroupName are both possibly run on the disk thread (i.e. {@link #getGroupName}
     * could return onGroupNameFetched immediately so there is no guarantee that whatever operation
     * you want to run in {@code onCardInserted} is not also run on the disk thread.
     */
    public static synchronized void insertCardToNewGroup(JsMessageAttributes message, String businessIdParametersString, String appLaunchUrl, String groupName, @Nullable String fieldAlgorithmDescription, Runnable onCardInserted) {
        // The deck index is the current group count, so the new group goes last. For example, with
        // groups at indices 0 to 2, the new one gets 3. The method is synchronized so that reading
        // the size and the add in insertCard happen under the same class lock.
        insertCard(message, businessIdParametersString, appLaunchUrl, new Group(message.groupId, groupName, message.cardId, sCachedGroups.size()), true, fieldAlgorithmDescription, onCardInserted);
    }

    /**
     * Insert a card, either to a new group or an existing group. The {@code onCardInserted} callback
     * and the callback for getGroupName are both possibly run on the disk thread (i.e.
     * {@link #getGroupName} could return onGroupNameFetched immediately so there is no
     * guarantee that whatever operation you want to run in {@code onCardInserted} is not also run
     * on the disk thread.
     */
    private static void insertCard(JsMessageAttributes message, String businessIdParametersString, String appLaunchUrl, Group group, boolean newGroup, @Nullable String fieldAlgorithmDescription, Runnable onCardInserted) {
        // This appends the title and subtitle to message.searchIndexWords in place. Passing the
        // same message twice would add them twice.
        adjustSearchWords(message);

        String cardId = message.cardId;
        String cardTypeId = message.cardTypeId;
        List<String> searchIndexWords = message.searchIndexWords;
        ArrayList<String> relatedKeys = message.relatedKeys;

        Card card = new Card(cardId, cardTypeId, group.getGroupId(), new Date(0), System.currentTimeMillis(), "Never");
        card.setParameters(businessIdParametersString);
        card.setAppLaunchURL(appLaunchUrl);
        card.setEncryptionAlgorithm(fieldAlgorithmDescription);

        // The caches are updated on the calling thread, before the database writes. getCard and
        // getGroup therefore see the new card and group immediately.
        synchronized (ModelHelper.class) {
            if (newGroup) {
                sCachedGroups.add(group);
            }
            sCachedCards.add(card);
        }

        insertSearchMappings(card, searchIndexWords);
        sRelatedCardsModel.insertRelationships(card.getCardId(), relatedKeys);

        // Order on the disk thread: attributes file, then the group row, then the refresh interval
        // and card row, then the callback.
        AppExecutors.doOnDiskThread(() -> {
            updateCardAttributesFile(message, fieldAlgorithmDescription);
            if (newGroup) {
                sDatabase.groupModel().insertGroup(group);
            } else {
                sDatabase.groupModel().updateGroup(group);
            }
            String cardRefreshInterval = JsonUtils.getCardRefreshInterval(cardId);
            card.setRefreshInterval(cardRefreshInterval);
            sDatabase.cardModel().insertCard(card);

            // This runs on the disk thread, only after the card row has been inserted.
            onCardInserted.run();
        });
    }

    public interface CardUpdatedCallback {
        /**
         * Called when card is updated with groupName updated
         */
        void onCardUpdated(boolean groupNameUpdated);
    }

    /**
     * Update a card's associated parameter, App-launch URL and index within its group
     *
     * @param callback This is run on the disk thread, or directly if the card can't be found
     */
    public static void updateCardData(JsMessageAttributes message, final String newBusinessIdParametersString, final String newAppLaunchUrl, int sparseIndexWithinGroup, String updateAction, String newGroupName, @Nullable String fieldAlgorithmDescription, CardUpdatedCallback callback) {
        adjustSearchWords(message);

        String cardId = message.cardId;
        String newGroupId = message.groupId;
        List<String> searchIndexWords = message.searchIndexWords;
        ArrayList<String> relatedKeys = message.relatedKeys;

        Card card = getCard(cardId);
        if (card == null) {
            sLogger.error("Could not find card to update. Card ID: " + cardId);
            callback.onCardUpdated(false);
            return;
        }

        String oldGroupId = card.getGroupId();
        // This compares group IDs, not display names. A change of display name alone leaves the
        // card in its group.
        boolean groupNameUpdated = !oldGroupId.equals(newGroupId);

        AppExecutors.doOnDiskThread(() -> {
            // words refers to the same list as message.searchIndexWords, which adjustSearchWords
            // has already extended with the title and subtitle.
            List<String> words = searchIndexWords;
            updateCardAttributesFile(message, fieldAlgorithmDescription);

            if (groupNameUpdated) {
                GroupDao groupModel = sDatabase.groupModel();

                // Add card to new group and remove from old group
                Group oldGroup = getGroup(oldGroupId);
                // In this case the card keeps its old group ID and the group bookkeeping is
                // skipped. The callback is still given groupNameUpdated as true.
                if (oldGroup == null) {
                    sLogger.error("Trying to update a card's group but failed to find the old group! " +
                            "Card ID: {}. Old group ID: {}. New group ID: {}.", cardId, oldGroupId, newGroupId);
                } else {
                    // Delete card from old group
                    oldGroup.removeCardId(cardId);
                    // The empty old group is deleted before the new group is created, so the deck
                    // indices of later groups are shifted down first. For example, with groups A,
                    // B, C where B holds only this card, moving the card to a new group D leaves
                    // A=0 and C=1, and D gets index 2.
                    if (oldGroup.size() == 0) {
                        // Delete empty group
                        deleteGroup(oldGroup);
                    } else {
                        groupModel.updateGroup(oldGroup);
                    }

                    // Add card to new group
                    Group newGroup = getGroup(newGroupId);
                    if (newGroup == null) {
                        // Add a new group
                        newGroup = new Group(newGroupId, newGroupName, cardId, sCachedGroups.size());
                        sCachedGroups.add(newGroup);
                        groupModel.insertGroup(newGroup);
                    } else {
                        // Add card to existing group
                        newGroup.addCardId(sparseIndexWithinGroup, cardId);
                        newGroup.setDisplayedGroupId(newGroupName);
                        groupModel.updateGroup(newGroup);
                    }

                    card.setGroupId(newGroup.getGroupId());
                }
            }

            card.setRefreshInterval(JsonUtils.getCardRefreshInterval(cardId));
            card.setLastRendered(System.currentTimeMillis());
            card.setParameters(newBusinessIdParametersString);
            card.setAppLaunchURL(newAppLaunchUrl);
            card.setEncryptionAlgorithm(fieldAlgorithmDescription);
            sDatabase.cardModel().updateCard(card);

            // With a null word list the card is mapped to an empty list. In the update branch this
            // removes the card from every search word.
            if (words == null) {
                words = new ArrayList<>();
            }

            // "added" inserts new mappings and relationships, and any other action replaces them.
            // updateAction must be non-null.
            if (updateAction.equals("added")) {
                sRelatedCardsModel.insertRelationships(cardId, relatedKeys);
                insertSearchMappings(card, words);
            } else {
                sRelatedCardsModel.updateRelationships(cardId, relatedKeys);
                updateSearchMappings(card, words);
            }

            callback.onCardUpdated(groupNameUpdated);
        });
    }

    public interface GroupNameCallback {
        /**
         * Called when the group display name has been fetched. This callback is possibly run on
         * the disk thread
         */
        void onGroupNameFetched(String displayGroupName);
    }

    /**
     * Get the group ID to display to the user. If the group ID is a GUID, the subscription's
     * description (or its card-type name) is used instead
     *
     * @param groupId the group ID
     * @param cardTypeId the card-type ID of the subscription to look up
     * @param callback This is possibly run on the disk thread
     */
    public static void getGroupName(String groupId, String cardTypeId, GroupNameCallback callback) {
        // Test entire groupId to see whether it's a GUID or not
        Pattern guidRegExPattern = Pattern.compile("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
        Matcher matcher = guidRegExPattern.matcher(groupId);
        if (matcher.matches()) {
            sSubscriptionsRepository.getSubscription(cardTypeId, subscription -> {
                if (subscription != null) {
                    // A blank or whitespace-only description falls back to the card-type name. A
                    // missing subscription falls back to the raw group ID.
                    if (subscription.description == null || subscription.description.trim().isEmpty()) {
                        callback.onGroupNameFetched(subscription.cardTypeName);
                    } else {
                        callback.onGroupNameFetched(subscription.description);
                    }
                } else {
                    callback.onGroupNameFetched(groupId);
                }
            });
        } else {
            callback.onGroupNameFetched(groupId);
        }
    }

    /**
     * Swap the positions of two groups.
     * This will swap them in memory and also update the deck index of each group that is being swapped.
     */
    public static synchronized void swapGroupPositions(int groupPosition1, int groupPosition2) {
        // Positions are list indices, and out-of-range values throw IndexOutOfBoundsException.
        // Each group's deck index is set to its new position, and the database rows are written
        // later from the same objects.
        final Group group1 = sCachedGroups.get(groupPosition1);
        final Group group2 = sCachedGroups.get(groupPosition2);
        group1.setDeckIndex(groupPosition2);
        group2.setDeckIndex(groupPosition1);
        Collections.swap(sCachedGroups, groupPosition1, groupPosition2);
        AppExecutors.doOnDiskThread(() -> {
            sDatabase.groupModel().updateGroup(group1);
            sDatabase.groupModel().updateGroup(group2);
        });
    }

    /**
     * Update the index of a particular card within its group
     */
    public static synchronized void updateIndexOfCardWithinGroup(String cardId, int sparseIndex) {
        // Loop through the groups
        for (Group group : sCachedGroups) {
            // The first group containing the card wins. Only the cached group changes here, and no
            // group row is written by this method.
            if (group.getCardIdsAsList().contains(cardId)) {
                // Update sparse index of card within group
                group.updateSparseIndex(cardId, sparseIndex);
                return;
            }
        }

        sLogger.error("Failed to update card {}'s index within its group because failed to get its group", cardId);
    }

    /** Update the last viewed timestamp for a given card. */
    public static void updateLastViewedTime(String cardId) {
        Card card = getCard(cardId);
        if (card != null) {
            // Update for card and database
            card.setLastViewed(new Date());
            AppExecutors.doOnDiskThread(() -> sDatabase.cardModel().updateCard(card));
        }
    }

    /** Update card widget image saved to mark that an image has been saved */
    public static void updateCardWidgetThumbnailSaved(Card card, boolean cardWidgetThumbnailSaved) {
        card.setWidgetThumbnailSaved(cardWidgetThumbnailSaved);
        // This writes on the calling thread, unlike the other writes here that go through
        // AppExecutors.doOnDiskThread.
        sDatabase.cardModel().updateCard(card);
    }

    /**
     * Update boolean field for custom time reminders and custom locations
     * @param cardTypeId identify card type subscription
     * @param flavorId identify which flavor of the given card subscription should be updated
     * @param customTimeAndLocationEnabled the time reminder and location setting of any flavor that needs update
     */
    public static void updateCustomTimeAndLocationEnabled(String cardTypeId, String flavorId, boolean customTimeAndLocationEnabled) {
        sSubscriptionsRepository.getSubscription(cardTypeId, subscription -> {
            if (subscription != null) {
                // A null flavor ID updates the subscription itself. An unknown flavor ID still
                // rewrites the subscription unchanged.
                if (flavorId != null) {
                    for (SubscriptionFlavor flavor : subscription.flavors) {
                        if (flavorId.equals(flavor.id)) {
                            flavor.customTimeAndLocationEnabled = customTimeAndLocationEnabled;
                            break;
                        }
                    }
                } else {
                    subscription.customTimeAndLocationEnabled = customTimeAndLocationEnabled;
                }

                sDatabase.subscriptionModel().updateSubscription(subscription);
            }
        });
    }

    /**
     * Includes card title and card subtitle as a search words.
     */
    private static void adjustSearchWords(JsMessageAttributes message) {
        String cardTitle = message.title;
        String cardSubtitle = message.subTitle;
        List<String> searchWords = message.searchIndexWords;

        // Titles are indexed only when a word list exists. The list must accept add().
        if (searchWords != null) {
            // Index title and subtitle as search words
            if (cardTitle != null) {
                searchWords.add(cardTitle);
            }
            if (cardSubtitle != null) {
                searchWords.add(cardSubtitle);
            }
        }
    }

    /**
     * Update the front or back card attributes file depending on the back image state. When the
     * front attributes are written, any instance actions are also stored in the card manifest.
     */
    private static void updateCardAttributesFile(JsMessageAttributes message, @Nullable String fieldAlgorithmDescription) {
        String cardId = message.cardId;
        String attributesFileType = message.backImage;
        ManifestAction[] instanceActions = message.instanceActions;
        List<String> coordinateStrings = getCoordinatesFromAddresses(cardId, message.title, message.locations);

        // backImage null or "needsRendering" writes the front file plus any instance actions, and
        // "rendered" writes the back file. Any other value writes nothing.
        if (attributesFileType == null || attributesFileType.equals("needsRendering")) {
            CardAttributesJson.createAttributesJson("front", message, coordinateStrings, fieldAlgorithmDescription);
            if (instanceActions != null) {
                sActionsRepository.storeInstanceActionsInCardManifest(cardId, instanceActions);
            }
        } else if (attributesFileType.equals("rendered")) {
            CardAttributesJson.createAttributesJson("back", message, coordinateStrings, fieldAlgorithmDescription);
        }
    }

    /**
     * Retrieve coordinates based on provided addresses and return an ArrayList including them. The
     * coordinates are formatted as Strings
     */
    private static List<String> getCoordinatesFromAddresses(String cardId, String cardTitle, List<String> jsonAddresses) {
        // A null address list gives null rather than an empty list. Blank or unresolved addresses
        // are skipped, so the result can be shorter than the input.
        if (jsonAddresses == null) {
            return null;
        }
        List<String> jsonCoordinateStrings = new ArrayList<>();
        for (String jsonAddress : jsonAddresses) {
            if (jsonAddress == null || jsonAddress.isEmpty()) {
                continue;
            }

            String jsonCoordinateString = sLocationModel.getCoordinatesString(cardId, cardTitle, jsonAddress);
            if (jsonCoordinateString != null) {
                jsonCoordinateStrings.add(jsonCoordinateString);
            }
        }

        return jsonCoordinateStrings;
    }

    /**
     * Delete a card that failed to render. A deletable card is deleted on the server; otherwise
     * it is only removed from the in-memory cache and the database.
     * @param cardId card id
     * @param runnable runs after deleting the card
     */
    public static void deleteRenderingFailedCard(String cardId, Runnable runnable) {
        CardManifest cardManifest = JsonUtils.getCardManifest(cardId);
        // For a deletable card, only the server request and the rendering-queue entry removal
        // happen here. The cached card and its row are not removed on that path.
        if (cardManifest != null && cardManifest.deletable) {
            deleteCardOnServer(cardId, runnable);
        } else {
            deleteCardFromCacheAndDB(cardId, runnable);
        }
    }

    /**
     * Delete a card and, if the user has deleted the card, delete it on the server.
     *
     * @param cardId the card ID of the card the user wants deleted
     * @param deleteOnServer whether the user has explicitly deleted the card
     * @param onLocalDeleteComplete the callback to be run once the card is deleted locally
     * @param onServerDeleteComplete the callback to be run once the delete request has been responded to,
     * whether or not it succeeded. Never called if {@code deleteOnServer} is false.
     */
    public static void deleteCard(String cardId, boolean deleteOnServer, Runnable onLocalDeleteComplete, Runnable onServerDeleteComplete) {
        // Local deletion is queued on the disk thread and the server request starts right after,
        // so the two can overlap. onLocalDeleteComplete runs on the disk thread.
        deleteCardLocally(cardId, deleteOnServer, onLocalDeleteComplete);
        if (deleteOnServer) {
            deleteCardOnServer(cardId, onServerDeleteComplete);
        }
    }

    /**
     * Delete card on the server. On success, the card's rendering queue entry is also removed.
     * The delete observer is notified of the start and the result of the request.
     *
     * @param cardId card id to be deleted
     * @param callback runs after the request completes, whether or not it succeeded
     */
    private static void deleteCardOnServer(String cardId, Runnable callback) {
        // The observer is nullable and may be replaced at any time, so it is checked at each use.
        if (sCardNetworkDeleteObserver != null) {
            sCardNetworkDeleteObserver.onNetworkDeleteStarting(cardId);
        }
        NetworkingHelper.deleteCard(cardId, new NetworkingHelper.Callback() {
            @Override
            public void onSuccess(String responseCode) {
                // Queue entries are removed only on success, by card ID.
                removeEntryFromRenderingQueue(null, cardId);
                if (sCardNetworkDeleteObserver != null) {
                    sCardNetworkDeleteObserver.onDeleteRequestSuccess(cardId);
                }
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailureOrBadResponse(boolean networkFailure) {
                if (sCardNetworkDeleteObserver != null) {
                    sCardNetworkDeleteObserver.onDeleteRequestFailure(cardId, networkFailure);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Delete a card from the device. The card's images, attribute files, widget thumbnail, news,
     * search mappings, reminders, locations and relationships are deleted
     */
    private static synchronized void deleteCardLocally(String cardId, boolean deletedByUserInteraction, /*Nullable*/Runnable callback) {
        AppExecutors.doOnDiskThread(() -> {
            Card card = getCard(cardId);
            /*
                If the card isn't cached, only its instance data files are deleted, and only when
                the user didn't delete it
             */
            if (card == null) {
                // A user-initiated delete of an unknown card only logs and runs the callback.
                // Otherwise the instance data files are still removed.
                if (deletedByUserInteraction) {
                    sLogger.error("Could not find card ID of card to delete in response to user interaction!");
                    if (callback != null) {
                        callback.run();
                    }
                    return;
                }

                sLogger.debug("Deleting card data files. Card ID: " + cardId);
                FileSystemUtils.deleteCardInstanceDataFiles(cardId);
                if (callback != null) {
                    callback.run();
                }
                return;
            }
            // This is queued as a separate disk task rather than run inline, so it need not have
            // finished when the observer and callback below run.
            deleteCardFromCacheAndDB(cardId, null);

            FileSystemUtils.deleteCardImageFiles(cardId);
            FileSystemUtils.deleteCardAttributeFiles(cardId);
            FileSystemUtils.deleteWidgetThumbnail(cardId);
            deleteCardNews(cardId);

            // When the user deleted the card, its instance data files are kept.
            if (!deletedByUserInteraction) {
                // Instance data files are kept only when the user deleted the card
                FileSystemUtils.deleteCardInstanceDataFiles(cardId);
            }

            deleteSearchMappings(card);
            deleteCardLocationsAndTimeReminders(cardId);
            sRelatedCardsModel.deleteRelationships(cardId);
            if (sCardsObserver != null) {
                sCardsObserver.onCardDeleted(cardId);
            }

            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Delete a card from the database and in-memory cache and its group if necessary. This
     * does not delete files.
     */
    private static void deleteCardFromCacheAndDB(String cardId, Runnable callback) {
        AppExecutors.doOnDiskThread(() -> {
            Card card = getCard(cardId);
            if (card != null) {
                synchronized (ModelHelper.class) {
                    sCachedCards.remove(card);
                }

                Group group = getGroup(card.getGroupId());
                if (group != null) {
                    group.removeCardId(cardId);
                } else {
                    sLogger.error("Trying to delete a card but failed to find its group. " +
                            "Card ID: {}. Group ID: {}.", cardId, card.getGroupId());
                }

                // Emptiness is checked after the card has been removed. An empty group is deleted,
                // with its followers reindexed, instead of being updated.
                boolean groupEmpty = group != null && group.size() == 0;
                if (groupEmpty) {
                    deleteGroup(group);
                }
                sDatabase.cardModel().deleteCard(card);
                sPlaceholderCardRepository.deletePlaceholderCard(cardId);

                // The group row is updated only when the group survives, since its row is already
                // gone otherwise.
                if (group != null && !groupEmpty) {
                    sDatabase.groupModel().updateGroup(group);
                }
            }

            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Delete a group from the model and the database, fixing the deck indices of the groups that
     * follow it and updating them in the database.
     */
    private static void deleteGroup(Group deleted) {
        ArrayList<Group> groupsToUpdate = new ArrayList<>();

        // Set the deck index of the groups that follow the deleted group
        if (sCachedGroups.indexOf(deleted) == -1) {
            sLogger.error("Failed to delete group {} because could not find it", deleted.getGroupId());
            return;
        }

        // Start at the group after the deleted one
        int currGroupIndex = sCachedGroups.indexOf(deleted) + 1;
        while (currGroupIndex < sCachedGroups.size()) {
            Group currGroup = sCachedGroups.get(currGroupIndex);
            currGroup.setDeckIndex(currGroupIndex - 1);
            groupsToUpdate.add(currGroup);

            currGroupIndex++;
        }

        sCachedGroups.remove(deleted);

        GroupDao groupModel = sDatabase.groupModel();
        groupModel.deleteGroup(deleted);
        // Now that the groups that follow deleted have been cached, update them in the database
        for (Group group : groupsToUpdate) {
            groupModel.updateGroup(group);
        }
    }

    /**
     * Delete admin defined locations and time reminder timestamps associated with a particular
     * card
     */
    private static void deleteCardLocationsAndTimeReminders(String cardId) {
        sTimeModel.deleteAdminDefinedTimestamps(cardId);
        sLocationModel.deleteAdminDefinedLocations(cardId);
    }

    /**
     * Delete user defined locations and time reminders for a given card-type ID.
     */
    private static void deleteCardTypeLocationsAndTimeReminders(String cardTypeId) {
        sTimeModel.deleteUserDefinedSubscriptionTimestamps(cardTypeId);
        sLocationModel.deleteUserDefinedSubscriptionLocations(cardTypeId);
    }

    /**
     * Delete user defined locations and time reminders for a given subscription flavor ID.
     */
    public static void deleteSubscriptionFlavorLocationsAndTimeReminders(String subscriptionFlavorId) {
        sTimeModel.deleteUserDefinedSubscriptionFlavorTimestamps(subscriptionFlavorId);
        sLocationModel.deleteUserDefinedSubscriptionFlavorLocations(subscriptionFlavorId);
    }

    /**
     * Hide the provided card
     */
    public static void hideCardAfterAction(String cardId) {
        AppExecutors.doOnDiskThread(() -> {
            Card card = getCard(cardId);
            if (card != null) {
                // The card stays in the caches and the database. Only the hidden flag changes.
                card.setHiddenAfterAction(true);
                sDatabase.cardModel().updateCard(card);
                if (sCardsObserver != null) {
                    // Act like card was deleted to prompt UI changes
                    sCardsObserver.onCardDeleted(cardId);
                }
            }
        });
    }

    /**
     * Perform search on string and return list containing card IDs of cards associated with the
     * provided search. This method ANDs searches with spaces
     *
     * @param search search words to be processed
     * @return list of cards matching search or, empty list if no cards match
     */
    public static ArrayList<Card> getCardsFromSearch(String search) {
        // "\\s+" also splits on runs of whitespace, and empty pieces such as the one before
        // leading spaces are dropped below. For example, "Sales  rep" gives ["sales", "rep"].
        String[] searchTerms = search.split("\\s+");

        ArrayList<String> parsedSearchTerms = new ArrayList<>();
        for (String searchTerm : searchTerms) {
            String parsedSearchTerm = searchTerm.trim().toLowerCase();
            if (parsedSearchTerm.length() > 0) {
                parsedSearchTerms.add(parsedSearchTerm);
            }
        }

        if (parsedSearchTerms.isEmpty()) {
            return new ArrayList<>();
        }

        // The last term is matched by prefix since it may still be being typed
        String lastSearchTerm = parsedSearchTerms.remove(parsedSearchTerms.size() - 1);
        ArrayList<Card> searchedCards = getCardsForSearchTerm(lastSearchTerm, true);

        // Loop through the search terms and logically AND them
        for (String searchTerm : parsedSearchTerms) {
            ArrayList<Card> nextSearchedCards = getCardsForSearchTerm(searchTerm, false);

            // Get the intersection of this search term's returned cards and the cards for the previous terms
            ArrayList<Card> intersection = new ArrayList<>();
            for (Card card : searchedCards) {
                // contains relies on Card.equals, and the intersection is quadratic in the number
                // of results.
                if (nextSearchedCards.contains(card)) {
                    intersection.add(card);
                }
            }

            searchedCards = intersection;
        }

        return searchedCards;
    }

    /**
     * Get a list of the cards returned from the search map for the given search term.
     *
     * @param searchTerm term to search for
     * @param matchPrefixes determines whether to match strings beginning with the given search term
     *                      or whether to exact match instead (an exact match is more specific)
     */
    private static ArrayList<Card> getCardsForSearchTerm(String searchTerm, boolean matchPrefixes) {
        ArrayList<Card> cardResults = new ArrayList<>();

        for (SearchWord searchWord : sCachedSearchWords) {
            if (matchPrefixes) {
                // Preemptive search of search term
                if (searchWord.getWord().toLowerCase().startsWith(searchTerm)) {
                    // Add the SearchedCard to the list of search words if it isn't already
                    for (Card card : searchWord.getCards()) {
                        if (!cardResults.contains(card)) {
                            cardResults.add(card);
                        }
                    }
                }
            } else {
                // Exact search of search term
                if (searchWord.getWord().equalsIgnoreCase(searchTerm)) {
                    for (Card card : searchWord.getCards()) {
                        if (!cardResults.contains(card)) {
                            cardResults.add(card);
                        }
                    }
                }
            }
        }


        return cardResults;
    }

    /**
     * Retrieves the {@link SearchWord} corresponding to the word argument
     * @param word the word to find the corresponding SearchWord of
     * @return the SearchWord that corresponds to the word argument or null if there is no
     * SearchWord corresponding to the word
     */
    private static SearchWord getSearchWord(String word) {
        for (SearchWord searchWord : sCachedSearchWords) {
            // Lookup ignores case and returns the first match.
            if (searchWord.getWord().equalsIgnoreCase(word)) {
                return searchWord;
            }
        }
        return null;
    }

    /**
     * Build the map of search words to cards from the search words stored in each card's
     * attributes file.
     */
    private static void buildSearchMap() {
        // The list is replaced wholesale. Words that differ only in letter case share one entry,
        // because getSearchWord ignores case, and the first spelling seen is kept.
        sCachedSearchWords = new ArrayList<>();

        for (Card card : sCachedCards) {
            // Read search words associated with this card
            ArrayList<String> cardSearchWords = new ArrayList<>(CardAttributesJson.getAttributesList(card.getCardId(), "searchIndexWords"));

            for (String searchWord : cardSearchWords) {
                SearchWord searchWrapper = getSearchWord(searchWord);
                if (searchWrapper == null) {
                    searchWrapper = new SearchWord(searchWord, card);
                    sCachedSearchWords.add(searchWrapper);
                } else {
                    searchWrapper.addCard(card);
                }
            }
        }
    }

    /**
     * Add a mapping between each of the provided search words and the provided card.
     *
     * @param card the card being searched for.
     */
    private static synchronized void insertSearchMappings(Card card, List<String> searchWords) {
        if (searchWords == null || searchWords.isEmpty()) {
            return;
        }

        for (String searchWord : searchWords) {
            SearchWord searchWrapper = getSearchWord(searchWord);

            if (searchWrapper == null) {
                searchWrapper = new SearchWord(searchWord, card);
                sCachedSearchWords.add(searchWrapper);
            } else {
                searchWrapper.addCard(card);
            }
        }
    }

    /**
     * Update search mappings for the provided card according to the provided new search words.
     *
     * The procedure goes in two phases:
     *  1.) Loops through the cached search words and removes the provided card from words which
     *  are not in the new search words, and adds it to words which are. Matching words are removed
     *  from the provided list.
     *  2.) Loops through the remaining new search words and adds a mapping to the provided card for
     *  each of them.
     *
     */
    private static synchronized void updateSearchMappings(Card card, List<String> newSearchWords) {
        // The procedure reads the list as a copy because phase 1 may delete entries from
        // sCachedSearchWords. For example, if a card has "a" and "b" and the new words are ["b",
        // "c"], then "a" loses the card and is dropped once it has no cards, "b" keeps the card
        // and is taken out of the new list, and "c" is created in phase 2.
        ArrayList<SearchWord> cachedSearchWords = new ArrayList<>(sCachedSearchWords);

        // 1.) Remove card from entries which shouldn't have it and add card to entries which
        // should have it
        for (SearchWord searchWrapper : cachedSearchWords) {
            String existingWord = searchWrapper.getWord();

            int indexOfPrevKeyInNewSearchWords = -1;
            for (int i = 0; i < newSearchWords.size(); i++) {
                String newSearchWord = newSearchWords.get(i);

                if (newSearchWord.equalsIgnoreCase(existingWord)) {
                    indexOfPrevKeyInNewSearchWords = i;
                    break;
                }
            }

            if (indexOfPrevKeyInNewSearchWords >= 0) {
                // Previous entry is still a search word, so don't delete it. Remove the string from
                // the new search words list so we don't iterate over it again
                newSearchWords.remove(indexOfPrevKeyInNewSearchWords);

                // The card is added to every surviving word that is in the new list, even if it
                // was not mapped to that word before.
                searchWrapper.addCard(card);
            } else {
                // The word is no longer a search word for the card, so remove the card from the entry
                searchWrapper.removeCard(card);

                if (searchWrapper.getCards().isEmpty()) {
                    sCachedSearchWords.remove(searchWrapper);
                }
            }
        }

        // 2.) Create new entries for each word that has been added to the search words
        for (String newSearchWord : newSearchWords) {
            SearchWord searchWrapper = getSearchWord(newSearchWord);

            if (searchWrapper == null) {
                // Add search word to list along with a list containing the provided card
                searchWrapper = new SearchWord(newSearchWord, card);
                sCachedSearchWords.add(searchWrapper);
            } else {
                // Phase 1 has already consumed every new word that matched an existing entry,
                // ignoring case. So this branch is reached when the new list holds the same word
                // twice: the first copy creates the entry and the second copy finds it.
                sLogger.warn("Unexpected state while updating search words for card with ID " + card.getCardId());
                searchWrapper.addCard(card);
            }
        }
    }

    /** Delete all search mappings associated with the provided card */
    private static synchronized void deleteSearchMappings(Card card) {
        // This walks a copy because deleteSearchMapping removes emptied entries.
        ArrayList<SearchWord> searchWords = new ArrayList<>(sCachedSearchWords);
        for (SearchWord searchWord : searchWords) {
            deleteSearchMapping(card, searchWord.getWord());
        }
    }

    /**
     * Remove the provided card from the provided search word. The search word is deleted when no
     * cards are left for it.
     */
    private static synchronized void deleteSearchMapping(Card card, String searchWord) {
        SearchWord searchWrapper = getSearchWord(searchWord);
        if (searchWrapper == null) {
            sLogger.error("Couldn't find search word: " + searchWord);
            return;
        }

        if (!searchWrapper.removeCard(card)) {
            // The card was not present for the word
            return;
        }

        if (searchWrapper.getCards().isEmpty()) {
            sCachedSearchWords.remove(searchWrapper);
        }
    }

    /**
     * Related IDs that are missing from the cache are skipped.
     */
    public static List<Card> getRelatedCards(String cardId) {
        List<Card> relatedCards = new ArrayList<>();

        for (String relatedCardId : sRelatedCardsModel.getRelatedCardIds(cardId)) {
            Card relatedCard = getCard(relatedCardId);
            if (relatedCard == null) {
                sLogger.error("Failed to get card for related card ID " + relatedCardId);
                continue;
            }
            relatedCards.add(relatedCard);
        }

        return relatedCards;
    }

    public static Collection<String> getRelatedKeys(String cardId) {
        return sRelatedCardsModel.getRelatedKeys(cardId);
    }

    /** Delete cards associated with provided card-type subscription */
    public static void onUnsubscribeOrSubscriptionDeleted(String cardTypeId) {
        // This iterates a copy because the deletions change sCachedCards.
        ArrayList<Card> cards = new ArrayList<>(sCachedCards);
        for (Card card : cards) {
            if (card.getCardTypeId().equals(cardTypeId)) {
                // Passing true keeps each card's instance data files. The deletions are queued,
                // while the type-level cleanup and queue removal below run on the calling thread.
                deleteCardLocally(card.getCardId(), true, null);
            }
        }

        deleteCardTypeLocationsAndTimeReminders(cardTypeId);

        // Remove entry from rendering queue
        removeEntryFromRenderingQueue(cardTypeId, null);
    }

    /**
     * Get client policies from the server, store the lock, wipe, feature vector and log policies
     * and pass the resulting passcode settings to the callback
     *
     * @param context context
     * @param callback given the passcode settings, or notified of the failure
     */
    public static void updateClientPolicies(Context context, PasscodeSettings.UpdateCallback callback) {
        NetworkingHelper.getClientPolicies(new NetworkingHelper.Callback() {
            @Override
            public void onSuccess(String passcodeSettingsJson) {
                // If a response arrives before init has run, it is dropped and the callback is
                // never called.
                if (!sInitialized) {
                    return;
                }
                AppExecutors.doOnDiskThread(() -> {
                    // The settings are read from the database rather than the cache, to carry over
                    // the passcode-set and fingerprint flags below.
                    final PasscodeSettings cachedPasscodeSettings = sDatabase.passcodeSettingsModel().getPasscodeSettings();

                    JSONObject json;

                    try {
                        json = new JSONObject(passcodeSettingsJson);
                    } catch (JSONException e) {
                        sLogger.error("Error parsing JSON response");
                        callback.onFailure(false);
                        return;
                    }

                    JSONObject blockWipePolicy = json.optJSONObject("blockWipingPolicy");

                    // Update the app lock and wipe periods
                    if (blockWipePolicy == null) {
                        sLogger.warn("Got null block wiping policy from server.");
                        setDefaultAppLockPolicy();
                        setDefaultAppWipePolicy();
                    } else {
                        // The flag is read as a string. Boolean.parseBoolean is true only for
                        // "true" in any letter case, and a missing key counts as false.
                        if (Boolean.parseBoolean(blockWipePolicy.optString("blockWipeEnabled"))) {
                            // Wiping app enabled
                            String wipeDisconnectedPeriodString = blockWipePolicy.optString("wipeDisconnectedPeriod");
                            String blockDisconnectedPeriodString = blockWipePolicy.optString("blockDisconnectedPeriod");

                            // Store lock and wipe times. Server returns in days, multiply by
                            // milliseconds in day to get period in milliseconds
                            if (!wipeDisconnectedPeriodString.equals("0")) {
                                // A period of "30" days gives 30 * 86,400,000 = 2,592,000,000 ms.
                                // "0" selects the default period instead.
                                long wipePeriodMilliseconds = Long.parseLong(wipeDisconnectedPeriodString) * MILLISECONDS_MULTIPLIER;
                                SharedPrefsUtils.setAppWipePeriod(wipePeriodMilliseconds);
                            } else {
                                // Use default
                                setDefaultAppWipePolicy();
                            }

                            if (!blockDisconnectedPeriodString.equals("0")) {
                                long blockPeriodMilliseconds = Long.parseLong(blockDisconnectedPeriodString) * MILLISECONDS_MULTIPLIER;
                                SharedPrefsUtils.setAppLockPeriod(blockPeriodMilliseconds);
                            } else {
                                // Use default
                                setDefaultAppLockPolicy();
                            }
                        } else {
                            setDefaultAppLockPolicy();
                            setDefaultAppWipePolicy();
                        }
                    }

                    JSONObject featureVectorPoliciesJSON = json.optJSONObject("featureVectorPolicies");
                    setFeatureVectorPolicies(featureVectorPoliciesJSON);

                    JSONObject passwordPolicy = json.optJSONObject("passwordPolicy");

                    boolean policyEnabled = false;

                    final PasscodeSettings passcodeSettings;

                    // The server policy is used only when passwordPolicyEnabled is true. Otherwise
                    // getDefaultPasscodeSettings applies, and it is stricter than the missing-key
                    // defaults below: digit, lower, special and upper characters are required,
                    // with at least 2 unique characters.
                    if (passwordPolicy != null && passwordPolicy.optBoolean("passwordPolicyEnabled", false)) {
                        policyEnabled = passwordPolicy.optBoolean("passwordPolicyEnabled", false);

                        passcodeSettings = new PasscodeSettings();

                        PasscodePolicy policy = new PasscodePolicy();
                        policy.setAllowsFingerprint(passwordPolicy.optBoolean(PASSCODE_POLICY_FINGERPRINT_ENABLED, true));
                        policy.setHasDigit(passwordPolicy.optBoolean(PASSCODE_POLICY_DIGIT_REQUIRED, false));
                        policy.setHasLower(passwordPolicy.optBoolean(PASSCODE_POLICY_LOWER_REQUIRED, false));
                        policy.setHasSpecial(passwordPolicy.optBoolean(PASSCODE_POLICY_SPECIAL_REQUIRED, false));
                        policy.setHasUpper(passwordPolicy.optBoolean(PASSCODE_POLICY_UPPER_REQUIRED, false));
                        policy.setIsDigitsOnly(passwordPolicy.optBoolean(PASSCODE_POLICY_IS_DIGITS_ONLY, false));
                        // Missing keys fall back to a minimum length of 8, 0 unique characters and
                        // 3 retries.
                        policy.setMinLength(passwordPolicy.optInt(PASSCODE_POLICY_MIN_LENGTH, 8));
                        policy.setMinUniqueChars(passwordPolicy.optInt(PASSCODE_POLICY_MIN_UNIQUE_CHARS, 0));
                        policy.setRetryLimit(passwordPolicy.optInt(PASSCODE_POLICY_RETRY_LIMIT, 3));
                        policy.setSkipEnabled(passwordPolicy.optBoolean(PASSCODE_POLICY_DEFAULT_ALLOWED, true));
                        passcodeSettings.setPasscodePolicy(policy);

                        passcodeSettings.setPasscodeLockTimeout(passwordPolicy.optInt(PASSCODE_POLICY_LOCK_TIMEOUT, 0));

                        int expiresInDays = passwordPolicy.optInt(PASSCODE_POLICY_EXPIRES_IN_N_DAYS, 0);
                        // Expire the given number of days from now
                        if (expiresInDays > 0) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DAY_OF_YEAR, expiresInDays);
                            passcodeSettings.setPasscodeExpiresAt(calendar.getTimeInMillis());
                        }
                    } else {
                        passcodeSettings = getDefaultPasscodeSettings();
                    }

                    if (cachedPasscodeSettings != null) {
                        // Whether or not a passcode has been set and whether or not Android fingerprint
                        // is used stays the same
                        passcodeSettings.setPasscode(cachedPasscodeSettings.isPasscodeSet());
                        passcodeSettings.setFingerprintAuth(cachedPasscodeSettings.isFingerprintAuthSet());
                    }

                    // This is false whenever the default settings were used.
                    passcodeSettings.setPasscodePolicyEnabled(policyEnabled);

                    // The cache and database are updated before the callback runs.
                    setPasscodeSettings(passcodeSettings);

                    JSONObject logSettings = json.optJSONObject("logSettings");
                    if (logSettings != null) {
                        // Log settings change only when the object is present. Missing keys
                        // default to enabled, level "NONE", expiry 60, size 1 and 2 files.
                        boolean logEnabled = logSettings.optBoolean("logEnabled", true);
                        String logLevel = logSettings.optString("logLevel", "NONE");
                        int entryExpiry = logSettings.optInt("logEntryExpiry", 60);
                        int maxFileSize = logSettings.optInt("logMaxFileSize", 1);
                        int maxFileNum = logSettings.optInt("logMaxFileNum", 2); // Default to two files

                        sLogModel.updateLogSettings(context, logEnabled, logLevel, entryExpiry, maxFileSize, maxFileNum);
                    }

                    // Both success and parse failure are reported on the disk thread. A parse
                    // error reports onFailure(false), meaning not a network failure.
                    callback.onSuccess(passcodeSettings);
                });
            }

            @Override
            public void onFailureOrBadResponse(boolean networkFailure) {
                sLogger.warn("Failed to get passcode settings from server");
                callback.onFailure(networkFailure);
            }
        });
    }

    public static PasscodeSettings getCachedPasscodeSettings() {
        return sCachedPasscodeSettings;
    }

    /**
     * Get the cached passcode settings, or fetch them from the database if there are none cached.
     *
     * @param callback Given the passcode settings, or notified of failure if the database has none.
     *                 Called on the disk thread when the database is queried.
     */
    public static void getPasscodeSettings(PasscodeSettings.GetCallback callback) {
        // Cached settings are returned on the calling thread. Settings read from the database are
        // not put into the cache.
        if (sCachedPasscodeSettings != null) {
            // Cached settings - use those
            callback.onSuccess(sCachedPasscodeSettings);
            return;
        }

        // Get from the database
        AppExecutors.doOnDiskThread(() -> {
            PasscodeSettings passcodeSettings = sDatabase.passcodeSettingsModel().getPasscodeSettings();
            if (passcodeSettings != null) {
                // Got passcode settings
                callback.onSuccess(passcodeSettings);
            } else {
                callback.onFailure();
            }
        });
    }

    /**
     * Set the current passcode settings. This also updates the cached settings. This asynchronously
     * updates the database
     */
    public static void setPasscodeSettings(PasscodeSettings passcodeSettings) {
        // The cache changes immediately, while the database write follows on the disk thread.
        sCachedPasscodeSettings = passcodeSettings;

        AppExecutors.doOnDiskThread(() -> sDatabase.passcodeSettingsModel().setPasscodeSettings(passcodeSettings));
    }

    private static PasscodeSettings getDefaultPasscodeSettings() {
        PasscodeSettings passcodeSettings = new PasscodeSettings();

        PasscodePolicy policy = new PasscodePolicy();
        policy.setAllowsFingerprint(true);
        policy.setHasDigit(true);
        policy.setHasLower(true);
        policy.setHasSpecial(true);
        policy.setHasUpper(true);
        policy.setIsDigitsOnly(false);
        policy.setMinLength(8);
        policy.setMinUniqueChars(2);
        policy.setRetryLimit(3);
        policy.setSkipEnabled(true);

        passcodeSettings.setPasscodePolicy(policy);
        passcodeSettings.setPasscodeLockTimeout(0); // No locking
        passcodeSettings.setPasscodeExpiresAt(0); // No expiry

        return passcodeSettings;
    }

    public static boolean shouldChangePasscode() {
        return SharedPrefsUtils.shouldChangePasscode();
    }

    /**
     * Set whether or not the user needs to change passcode
     */
    public static void setShouldChangePasscode(boolean shouldChangePasscode) {
        SharedPrefsUtils.setShouldChangePasscode(shouldChangePasscode);
    }

    public static void setDefaultAppLockPolicy() {
        // Half a year
        SharedPrefsUtils.setAppLockPeriod((long) (MILLISECONDS_MULTIPLIER * 365.25 / 2));
    }

    public static void setDefaultAppWipePolicy() {
        // One year
        SharedPrefsUtils.setAppWipePeriod((long) (MILLISECONDS_MULTIPLIER * 365.25));
    }

    public static boolean isAppLockPolicySatisfied() {
        long currentTime = System.currentTimeMillis();

        // The policy holds only while the time since the last connection is strictly below the
        // stored period.
        return currentTime - SharedPrefsUtils.getLastConnectedTimestamp() < SharedPrefsUtils.getAppLockPeriod();
    }

    public static boolean isAppWipePolicySatisfied() {
        long currentTime = System.currentTimeMillis();

        return currentTime - SharedPrefsUtils.getLastConnectedTimestamp() < SharedPrefsUtils.getAppWipePeriod();
    }

    public static boolean isOnboarded() {
        // A saved OpenGL max texture size also counts as onboarded
        return SharedPrefsUtils.isOnboarded() || SharedPrefsUtils.getOpenGlMaxTextureSize() != 0;
    }

    public static void setOnboarded(boolean onboarded) {
        SharedPrefsUtils.setOnboarded(onboarded);

        // Clear the saved OpenGL max texture size so isOnboarded() returns false
        if (!onboarded) {
            // isOnboarded also counts a non-zero texture size, so it must be cleared here.
            SharedPrefsUtils.saveOpenGlMaxTextureSize(0);
        }
    }

    public static void setDemoMode(boolean demoMode, Context context) {
        SharedPrefsUtils.setDemoMode(demoMode);

        // Networking is re-initialised after the flag changes. Passcode settings are reset to
        // defaults whether demo mode is turned on or off.
        NetworkingHelper.init(context);

        setPasscodeSettings(getDefaultPasscodeSettings());
    }

    public static boolean isInDemoMode() {
        return SharedPrefsUtils.isInDemoMode();
    }

    static boolean hasRegistered() {
        return SharedPrefsUtils.hasRegistered();
    }

    static void setRegistered() {
        SharedPrefsUtils.setRegistered();
    }

    /**
     * Generate public and private keys for the device and generate and save keys for the device
     * image encryption and iv.
     */
    public static void generateAndSaveKeys() {
        AppExecutors.doOnBackgroundThread(() -> {

            try {
                KeyPair certificate = RsaHelper.generateKeyPair();

                byte[] privateKey = null;
                String publicKeyB64 = null;

                if (certificate != null) {
                    privateKey = certificate.getPrivate().getEncoded();

                    final byte[] odataPublicKey = certificate.getPublic().getEncoded();

                    // The public key is Base64-encoded, then the ASCII bytes of that are Base64-encoded again
                    String publicKeyRaw = Base64.encodeToString(odataPublicKey, Base64.DEFAULT);
                    byte[] publicKeyBytes = publicKeyRaw.getBytes(StandardCharsets.US_ASCII);

                    publicKeyB64 = Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP);
                }

                byte[] imageEncryptionKey = AesHelper.generateKey();
                byte[] imageEncryptionIv = AesHelper.generateInitializationVector();

                byte[] actionsEncryptionKey = AesHelper.generateKey();
                byte[] actionsEncryptionIv = AesHelper.generateInitializationVector();

                // The secure store and preferences are written only when the private key, the
                // public key string and both AES keys were produced. Otherwise nothing is saved.
                if (imageEncryptionKey == null || privateKey == null || publicKeyB64 == null || actionsEncryptionKey == null) {
                    sLogger.error("Failed to generate one or more keys!");
                    return;
                }

                sSecureStoreHelper.setImageEncryptionKey(imageEncryptionKey);
                sSecureStoreHelper.setImageEncryptionIv(imageEncryptionIv);
                sSecureStoreHelper.setOdataPrivateKey(privateKey);
                sSecureStoreHelper.setActionsEncryptionKey(actionsEncryptionKey);
                sSecureStoreHelper.setActionsEncryptionIv(actionsEncryptionIv);
                SharedPrefsUtils.saveODataPublicKey(publicKeyB64);
            } catch (Exception e) {
                // Only the exception class name is logged. Neither the message nor any key
                // material reaches the log.
                sLogger.error(e.getClass().getSimpleName() + " while generating and saving keys");
            }
        });
    }

    public static boolean isSecureStoreOpen() {
        return sSecureStoreHelper.isStoreOpen();
    }

    /**
     * Open the secure store. This also builds the search map and notifies the location, time and
     * related cards models that the store is open.
     *
     * @throws OpenFailureException if the store can not be opened
     */
    public static void openSecureStore(char[] passcode) throws OpenFailureException {
        // If openStore throws, the search map is not built and the models are not notified.
        sSecureStoreHelper.openStore(passcode);
        // The map is rebuilt from the attributes files of the cards cached at this moment. Cards
        // not yet loaded by init are not indexed.
        buildSearchMap();
        sLocationModel.onSecureStoreOpened();
        sTimeModel.onSecureStoreOpened();
        sRelatedCardsModel.onSecureStoreOpened();
    }

    public static boolean changeSecureStoreKey(char[] passcode) {
        return sSecureStoreHelper.changePasscode(passcode);
    }

    /**
     * Close the secure store.
     */
    public static void closeSecureStore() {
        sSecureStoreHelper.closeStore();
    }

    public static byte[] getImageEncryptionKey() {
        return sSecureStoreHelper.getImageEncryptionKey();
    }

    public static byte[] getImageEncryptionIv() {
        return sSecureStoreHelper.getImageEncryptionIv();
    }

    public static byte[] getActionsEncryptionKey() {
        return sSecureStoreHelper.getActionsEncryptionKey();
    }

    public static byte[] getActionsEncryptionIv() {
        return sSecureStoreHelper.getActionsEncryptionIv();
    }

    public static PrivateKey getOdataPrivateKey() {
        return sSecureStoreHelper.getOdataPrivateKey();
    }

    public static ArrayList<RenderingQueueEntry> getRenderingQueue() {
        return new ArrayList<>(sDatabase.renderingQueueModel().getRenderingQueue());
    }

    /**
     * Add entry to rendering queue. Allows access to the rendering queue so that other classes
     * don't need direct access to the database.
     */
    public static void addEntryToRenderingQueue(RenderingQueueEntry entry) {
        String entryCardId = entry.getCardId();
        String entryCardTypeId = entry.getCardTypeId();
        String entryStatus = entry.getStatus();

        sLogger.debug("Adding rendering queue entry with card ID {}, card-type ID {} and status {}", entryCardId, entryCardTypeId, entryStatus);

        RenderingQueueDao renderingQueueModel = sDatabase.renderingQueueModel();
        // The previous entry is found by card ID, and this runs on the calling thread.
        RenderingQueueEntry prevRQEntry = renderingQueueModel.getRenderingQueueEntry(entryCardId);

        if (prevRQEntry != null) {
            // Compare with status of previous entry. (added, changed, other)
            String prevStatus = prevRQEntry.getStatus();

            // Merge rules: a previous "added" turns a new "changed" or "other" into "added" with
            // priority 3, and a previous "changed" turns a new "other" into "changed" with
            // priority 4. Every other combination stores the new entry as given.
            switch (prevStatus) {
                case "added":
                    // Keep the "added" status over a later "changed" or "other" status
                    if (entryStatus.equals("changed") || entryStatus.equals("other")) {
                        entry.setStatus("added");
                        entry.setPriority(3);
                    }
                    break;
                case "changed":
                    // Keep the "changed" status over a later "other" status
                    if (entryStatus.equals("other")) {
                        entry.setStatus("changed");
                        entry.setPriority(4);
                    }
                    break;
            }
        }
        renderingQueueModel.upsertRenderingQueueEntry(entry);
    }

    /**
     * Update the provided entry in the rendering queue.
     */
    public static void updateRenderingQueueEntry(final RenderingQueueEntry toUpdate) {
        sLogger.debug("Updating rendering queue entry with card ID {}, card-type ID {} and status {}", toUpdate.getCardId(), toUpdate.getCardTypeId(), toUpdate.getStatus());

        sDatabase.renderingQueueModel().updateRenderingQueueEntry(toUpdate);
    }

    /**
     * Remove entries from the rendering queue by card-type ID or, if that is null, by card ID.
     * Allows access to the rendering queue so that other classes don't need direct access to the
     * database.
     */
    public static void removeEntryFromRenderingQueue(final String entryCardTypeId, /*@Nullable*/String entryCardId) {
        // The card-type ID takes precedence. When both arguments are null, nothing is deleted.
        if (entryCardTypeId != null) {
            sLogger.debug("Deleting rendering queue entries with card-type ID {}", entryCardTypeId);
            sDatabase.renderingQueueModel().deleteRenderingQueueEntryByCardTypeId(entryCardTypeId);
        } else if (entryCardId != null) {
            sLogger.debug("Deleting rendering queue entries with card ID {}", entryCardId);
            sDatabase.renderingQueueModel().deleteRenderingQueueEntryByCardId(entryCardId);
        }
    }

    /**
     * Posts news to db.
     *
     * @param serverNews news to be posted
     */
    private static void upsertNews(List<News> serverNews, Date timestamp, News.Callback callback) {
        AppExecutors.doOnDiskThread(() -> getStoredNews(storedNews -> {
            // New entries get the provided timestamp; existing entries keep their stored one
            for (int i = 0; i < serverNews.size(); i++) {
                News thisNews = serverNews.get(i);
                // Matching uses News.equals. New items take the given timestamp, and existing ones
                // keep their stored timestamp.
                if (!storedNews.contains(thisNews)) {
                    thisNews.setTimestamp(timestamp);
                    sDatabase.newsModel().insertCardNews(thisNews);
                } else {
                    thisNews.setTimestamp(storedNews.get(storedNews.indexOf(thisNews)).getTimestamp());
                    sDatabase.newsModel().updateCardNews(thisNews);
                }
            }
            callback.onComplete(null);
        }));
    }

    /**
     * Fetches news data from db. This is called on the disk thread,
     * so the callback is not guaranteed to be on the UI thread.
     *
     * @param callback the callback the completes the fetch process.
     */
    private static void getStoredNews(News.Callback callback) {
        AppExecutors.doOnDiskThread(() -> callback.onComplete(new ArrayList<>(sDatabase.newsModel().getAllNews())));
    }

    /**
     * Fetches the latest news from the server and posts them to the db. If request to the server
     * fails, then the news in the db will be picked up and returned to the view.
     *
     * @param callback the callback the completes the fetch process.
     */
    public static void getLatestNews(News.Callback callback) {
        NetworkingHelper.getNews(new NetworkingHelper.Callback() {
            @Override
            public void onSuccess(String responseCode) {
                // "204" wipes news, "200" reads the server zip and "-200" builds demo news. Any
                // other non-null code leaves the callback uncalled.
                if (responseCode != null) {
                    if (responseCode.equals("204")) {
                        sLogger.debug("Got 204 response from news request. Wiping news data if present on device");
                        deleteAllNews();
                        callback.onComplete(null);
                    } else if (responseCode.equals("200")) {
                        generateServerNews(callback);
                    } else if (responseCode.equals("-200")) {
                        generateDemoNews(callback);
                    }
                } else {
                    sLogger.warn("Got null response code from news request");
                    ModelHelper.getStoredNews(callback);
                }
            }

            @Override
            public void onFailureOrBadResponse(boolean networkFailure) {
                ModelHelper.getStoredNews(callback);
            }
        });
    }

    /**
     * Removes news for all groups from db and deletes the news widget files.
     * This is done on the disk thread.
     */
    public static void deleteAllNews() {
        AppExecutors.doOnDiskThread(() -> {
            sDatabase.newsModel().deleteAllNews();
            FileSystemUtils.deleteNewsWidgetFiles();
        });
    }

    /**
     * Removes news for a particular card from db, along with its image.
     * This is done on the disk thread.
     */
    private static void deleteCardNews(String cardId) {
        AppExecutors.doOnDiskThread(() -> {
            List<News> cardNews = sDatabase.newsModel().getCardNews(cardId);
            // Only the first news entry for the card and its image are deleted.
            if (cardNews != null && !cardNews.isEmpty()) {
                News news = cardNews.get(0);
                FileSystemUtils.deleteCardNewsImage(news.getWidgetImage());
                sDatabase.newsModel().deleteCardNews(news);
            }
        });
    }

    /**
     * Grabs news data from the server zip and posts it to the db. Once this is done,
     * the callback from getLatestNews() is executed.
     *
     * @param callback the callback the completes the fetch process.
     */
    private static void generateServerNews(News.Callback callback) {
        boolean success = false;
        // Every pending zip is extracted, and success holds when any extraction worked. With no
        // zips pending it stays false and the stored news is returned.
        while (FileSystemUtils.zipsPending("NEWS_ZIP")) {
            success |= FileSystemUtils.extractOldestZip("NEWS_ZIP");
        }
        if (success) {
            sLogger.debug("Extracted oldest news zip");
            String newsManifestContents = FileSystemUtils.getNewsManifestContents();
            if (newsManifestContents != null) {          // news manifest found
                NewsManifest manifest = new Gson().fromJson(newsManifestContents, NewsManifest.class);

                // setting the timestamp for the server news
                String stringTimestamp = manifest.timestamp;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // If parsing fails, the current time is used as the news timestamp.
                Date newsTimestamp = new Date();
                try {
                    newsTimestamp = sdf.parse(stringTimestamp);
                } catch (ParseException e) {
                    sLogger.error("Couldn't parse timestamp");
                }
                sLogger.debug("Parsed the latest news from server, writing it to the db");
                upsertNews(manifest.news, newsTimestamp, ignored -> ModelHelper.getStoredNews(callback));
            } else {                                    // news manifest not found
                sLogger.warn("News manifest file was null");
                ModelHelper.getStoredNews(callback);
            }
        } else {
            sLogger.warn("News zip extraction failed. Skipping this zip");
            ModelHelper.getStoredNews(callback);
        }
    }

    /**
     * Builds the news for the demo mode cards from their manifest files and passes them to the
     * callback. News are skipped if they couldn't be parsed from the manifest file.
     *
     * @param callback the callback the completes the fetch process.
     */
    private static void generateDemoNews(News.Callback callback) {
        // The callback runs synchronously, possibly with an empty list. Cards without a manifest
        // or parameters are skipped.
        List<News> news = new ArrayList<>();
        for (String id : CARD_INSTANCES_WITH_NEWS) {
            CardManifest cardManifest = JsonUtils.getCardManifest(id);
            if (cardManifest != null) {
                CardManifestParameters parameters = JsonUtils.extractParameters(id);
                if (parameters != null) {
                    News newsObj = new News(id);
                    newsObj.setWidgetTitle(parameters.todayExtensionTitle);
                    newsObj.setWidgetBody(parameters.todayExtensionBody);
                    // The image path is relative to the card: "<card ID>/<image name>".
                    newsObj.setWidgetImage(id + "/" + parameters.todayExtensionImage);
                    news.add(newsObj);
                }
            }
        }
        callback.onComplete(news);
    }

    /**
     * Parses feature vector policies json and sets whether spotlight search is allowed
     * @param jsonObject FeatureVectorPolicies json object
     */
    private static void setFeatureVectorPolicies(JSONObject jsonObject) {
        // Default when there are no policies
        if (jsonObject == null) {
            SharedPrefsUtils.setFeatureVectorPolicies(true);
            return;
        }

        String enabledString = jsonObject.optString("featureVectorPolicyAllEnabled");
        boolean enabled = Boolean.parseBoolean(enabledString);

        boolean spotlightAllowed = true;
        JSONArray restrictedCapabilities = jsonObject.optJSONArray("restrictedPolicies");
        if (restrictedCapabilities != null) {
            for (int i = 0; i < restrictedCapabilities.length(); i++) {
                JSONObject restrictedCapability;
                restrictedCapability = restrictedCapabilities.optJSONObject(i);
                if (restrictedCapability != null) {
                    String capabilityId = restrictedCapability.optString("id");
                    if (capabilityId.equals(SPOTLIGHT_SEARCH_ID)) {
                        spotlightAllowed = false;
                        break;
                    }
                }
            }
        }
        // This is false only when "featureVectorPolicyAllEnabled" is not "true" and a restriction
        // with ID "Spotlight.Search" is listed. A missing policy object counts as allowed.
        SharedPrefsUtils.setFeatureVectorPolicies(enabled || spotlightAllowed);
    }

    /**
     * Add a placeholder card and group to the database and in-memory groups and cards list
     * If a group with the provided group ID already exists, then the card is added to the existing
     * group. If the group doesn't exist (has no cards), then the group is created
     */
    public static void addPlaceholderCardAndGroup(String placeholderCardId, String placeholderCardTypeId, String placeholderGroupId) {
        AppExecutors.doOnDiskThread(() -> {
            getGroupName(placeholderGroupId, placeholderCardTypeId, groupDisplayName -> {
                Group group = getGroup(placeholderGroupId);

                if (group == null) {
                    // Create a new group.
                    group = new Group(placeholderGroupId, groupDisplayName, placeholderCardId, sCachedGroups.size());
                    sCachedGroups.add(group);
                    sDatabase.groupModel().insertGroup(group);
                } else {
                    // Add the card at the start of the existing group
                    group.addCardId(0, placeholderCardId);
                    sDatabase.groupModel().updateGroup(group);
                }

                // Insert a placeholder card
                Card placeholderCard = new Card(placeholderCardId, placeholderCardTypeId,
                        group.getGroupId(), new Date(0), System.currentTimeMillis(), "Never");
                sCachedCards.add(placeholderCard);
                sDatabase.cardModel().insertCard(placeholderCard);
            });
        });
    }
}
