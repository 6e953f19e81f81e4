/*
 * Keeps the deck screen's list of displayed groups in step with the card model, and tells the
 * abstract view which groups or cards to insert, update, move or remove. In normal mode the list
 * mirrors every model group, minus cards hidden after an action. In search, related-card and
 * nearby modes the list is replaced by one single-card group per result. Model callbacks for
 * rendered, deleted and subscription-updated cards change the same list, mostly inside main-thread
 * tasks, while the view drives visibility, search, drag reordering and the overflow menu. Model
 * observers and shake detection are active only between onDeckVisible and onDeckNoLongerVisible.
 */
package com.sap.content2go.deck;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.sap.content2go.CardsModelObserver;
import com.sap.content2go.R;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.app.CardsApplication;
import com.sap.content2go.location.LocationModel;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.SharedPrefsUtils;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Group;
import com.sap.content2go.model.entities.PasscodeSettings;
import com.sap.content2go.model.entities.PlaceholderCard;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.JsMessageAttributes;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.Timestamp;
import com.sap.content2go.model.repositories.placeholdercard.PlaceholderCardRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;
import com.sap.content2go.time.TimeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeckPresenter is the P in MVP. Contains the business logic behind DeckView, and works together with DeckView to
 * handle user actions.
 */

public class DeckPresenter implements CardsModelObserver, ShakeDetector.Listener,
        SubscriptionsRepository.SubscriptionsRepositoryObserver {
    private static final Logger sLogger = LoggerFactory.getLogger(DeckPresenter.class);
    private DeckView mView;
    /**
     * True from showDeck or onRefresh until a card is added to the deck or a zip download ends;
     * while it is set, an empty deck outside a search shows the downloading message instead of "no
     * cards found".
     */
    private boolean mDownloadingCards;

    /**
     * Groups in deck order. The list index equals the adapter position, and moves and removals
     * keep each group's deck index equal to that index.
     */
    private ArrayList<Group> mDisplayedGroups = new ArrayList<>();
    /**
     * These three fields select the search mode that onDeckVisible restores. Any of them being set
     * makes isSearching true, which also disables drag reordering and skips full deck resets on
     * group changes.
     */
    private String mSearchQuery = null ;
    private String mSearchRelatedCardId = null;
    private boolean mSearchingNearby = false;
    /**
     * Mirrors whether the list was last reported at its bottom by onScrollChanged; resetDeck sets
     * it back to true.
     */
    private boolean mScrollWhenGroupAdded = true;

    private LocationModel mLocationModel;
    private TimeModel mTimeModel;
    private SubscriptionsRepository mSubscriptionsRepository;
    private ShakeDetector mShakeDetector;
    private PlaceholderCardRepository mPlaceholderCardRepository;

    /**
     * Only registers the presenter as shake listener; detection and the model observers start in
     * onDeckVisible.
     */
    DeckPresenter(DeckView view, LocationModel locationModel, TimeModel timeModel, SubscriptionsRepository subscriptionsRepository, ShakeDetector shakeDetector, PlaceholderCardRepository placeholderCardRepository) {
        mView = view;
        mLocationModel = locationModel;
        mTimeModel = timeModel;
        mSubscriptionsRepository = subscriptionsRepository;

        mShakeDetector = shakeDetector;
        mShakeDetector.setListener(this);
        mPlaceholderCardRepository = placeholderCardRepository;
    }

    void showDeck() {
        mDownloadingCards = true;
        // Setting the flag first makes resetDeck show the downloading message when no groups exist
        // yet.
        resetDeck();
    }

    private void resetDeck() {
        mDisplayedGroups = new ArrayList<>();

        // The display group is different from the real group; the real group contains every card
        // that belongs to the group, but the display group might not contain all of those cards,
        // if the user has performed an action on them.
        // A card which is hidden after an action will not be displayed in the UI.
        List<Group> realGroups = ModelHelper.getAllGroups();
        for (Group realGroup : realGroups) {
            Group displayedGroup = new Group(realGroup);
            ArrayList<String> cardIdsList = displayedGroup.getCardIdsAsList();

            // Ids whose card is not found in the model stay in the display group; only cards that
            // are found and flagged hidden after an action are removed.
            for (String cardId : cardIdsList) {
                Card card = ModelHelper.getCard(cardId);
                if (card != null && card.isHiddenAfterAction()) {
                    displayedGroup.removeCardId(cardId);
                }
            }

            mDisplayedGroups.add(displayedGroup);
        }

        mView.resetDeck();
        updateInfoMessage();
        // A reset restores the default that newly appended groups are scrolled into view, until
        // onScrollChanged reports otherwise.
        mScrollWhenGroupAdded = true;
    }

    /**
     * Chooses one of three states. Any displayed group hides the message. An empty deck shows the
     * downloading message only while downloading and not searching; otherwise it shows "no cards
     * found", so an empty search result always reports no cards.
     */
    private void updateInfoMessage() {
        if (mDisplayedGroups.isEmpty()) {
            if (mDownloadingCards && !isSearching()) {
                mView.showDownloadingCards();
            } else {
                mView.showNoCardsFound();
            }
        } else {
            mView.hideInfoMessage();
        }
    }

    void onDeckVisible() {
        mShakeDetector.startDetection();
        ModelHelper.setCardsObserver(this);
        mSubscriptionsRepository.registerSubscriptionsRepositoryObserver(this);

        // Re-runs the active mode so the deck reflects model changes made while it was hidden. A
        // query takes precedence over a related-card search, which takes precedence over a nearby
        // search.
        if (!isSearching()) {
            resetDeck();
        } else if (mSearchQuery != null) {
            search(mSearchQuery);
        } else if (mSearchRelatedCardId != null) {
            showRelatedCards(mSearchRelatedCardId);
        } else {
            searchForNearbyCards();
        }
    }

    private boolean isSearching() {
        return mSearchQuery != null || mSearchRelatedCardId != null || mSearchingNearby;
    }

    void onDeckNoLongerVisible() {
        mShakeDetector.stopDetection();
        // Clearing the observer and unregistering stop model callbacks from reaching this
        // presenter while the deck is not visible.
        ModelHelper.setCardsObserver(null);
        mSubscriptionsRepository.unregisterSubscriptionsRepositoryObserver(this);
    }

    void onSearchFocusLost() {
        mSearchQuery = null;
        mSearchRelatedCardId = null;
        mSearchingNearby = false;
        mView.hideKeyboard();
        resetDeck();
    }

    void search(String query) {
        // An empty query clears only the text search and shows the full deck; a related-card id or
        // the nearby flag stays set.
        if (query.isEmpty()) {
            mSearchQuery = null;
            resetDeck();
            return;
        }

        mSearchQuery = query;
        List<Card> matchingCards = ModelHelper.getCardsFromSearch(query);
        searchInternal(matchingCards);
    }

    void showRelatedCards(String cardId) {
        // The id is kept so onDeckVisible can repeat this search; an earlier query stays set and
        // would take precedence there.
        mSearchRelatedCardId = cardId;
        mView.focusSearch();
        List<Card> relatedCards = ModelHelper.getRelatedCards(cardId);
        searchInternal(relatedCards);
    }

    @Override
    public void onShake() {
        searchForNearbyCards();
    }

    void searchForNearbyCards() {
        mSearchingNearby = true;
        List<String> allCardIds = mTimeModel.getCardsOccurringToday();

        // The first lambda receives the nearby card ids and builds the results. The method
        // reference after it is the handler for a missing location permission, which asks for fine
        // location access.
        mLocationModel.getNearbyCards(mView, nearbyCardQAKeys -> {
            ArrayList<Card> searchResults = new ArrayList<>();
            // Removing the nearby ids first keeps each card once, at its nearby position; for
            // example, today [A, B, C] and nearby [B, D] give [A, C, B, D].
            allCardIds.removeAll(nearbyCardQAKeys);

            // Result list is dependent on order of insertion. Cards from geofencing results are added last
            allCardIds.addAll(nearbyCardQAKeys);
            for (String cardId : allCardIds) {
                Card card = ModelHelper.getCard(cardId);
                if (card != null) {
                    searchResults.add(card);
                }
            }

            mView.focusSearch();
            mView.setSearchText(R.string.searching_nearby_soon);
            searchInternal(searchResults);
        },
        // location permission not granted
        this::askUserForLocationPermission);
    }

    private void searchInternal(List<Card> searchedCards) {
        // Each result card becomes its own one-card group carrying the real group id and displayed
        // group id, so the adapter renders search results as ordinary groups.
        ArrayList<Group> singletonGroups = new ArrayList<>();
        int deckPosition = 0;
        for (Card card : searchedCards) {
            if (card == null) {
                continue;
            }
            String groupId = card.getGroupId();
            Group group = ModelHelper.getGroup(groupId);
            if (group != null) {
                Group singletonGroup = new Group(
                        groupId, group.getDisplayedGroupId(), card.getCardId(), deckPosition);
                singletonGroups.add(singletonGroup);
                // The position advances only for cards whose group was found, so positions stay
                // contiguous; three results with the middle group missing give positions 0 and 1.
                deckPosition++;
            } else {
                sLogger.error(
                        "Tried to create singleton group for search results but could not find the "
                                + "card's real group! Group ID {}. Card ID: {}.",
                        groupId, card.getCardId());
            }
        }
        // Results replace the displayed list wholesale, and the view then rebinds the whole deck.
        mDisplayedGroups = singletonGroups;
        mView.resetDeck();
        updateInfoMessage();
    }

    private void askUserForLocationPermission() {
        mView.askUserForPermission(Manifest.permission.ACCESS_FINE_LOCATION, 202);
    }

    /**
     * Linear search by group id. It returns null when nothing matches, which callers either log or
     * treat as the signal to create a new group.
     */
    private Group getDisplayedGroup(String groupId) {
        for (Group group : mDisplayedGroups) {
            if (group.getGroupId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    public void onRenderingStarted()  {
        mView.resetAndShowRenderingProgressBar();
    }

    public void onRenderingFinished()  {
        mView.hideRenderingProgressBar();
    }

    /**
     * Handles a card rendered by the web view: advances the rendering progress, updates the card's locations,
     * timestamps and notifications, then stores the card and adds it to or updates it in the deck.
     * @param message : The attributes of the rendered card.
     * @param front : Whether the displayed group should be refreshed when an existing card stays in its group.
     */
    public synchronized void onCardRendered(final JsMessageAttributes message, boolean front, int sparseIndex, int cardsLeftToRender, String status, String algorithm, Runnable callback)  {
        int currentProgress = mView.getRenderingProgressBarProgress();
        // Spreads the remaining progress evenly over the cards still to render, using integer
        // division. At 40 with 3 cards left it adds 20 to reach 60; then it reaches 80 with 2 left
        // and 100 with the last card.
        int progressToAdd = (100 - currentProgress) / cardsLeftToRender;
        int progress = currentProgress + progressToAdd;
        mView.setRenderingProgressBarProgress(progress);
        // remove surrounding whitespace of the title
        if (message.title != null) {
            message.title = message.title.trim();
        }
        final String cardId = message.cardId;
        final String groupId;

        // A blank or missing group id makes the card type the group. Only an explicit group id
        // discards the sparse index, replacing it with -1.
        if (message.groupId == null || message.groupId.trim().isEmpty()) {
            groupId = message.cardTypeId; //if groupId is not received, groupId = cardType
            message.groupId = groupId;
        } else {
            groupId = message.groupId; //if groupId is received, groupId = received groupId
            sparseIndex = -1; //if groupId is received, sparse index will be ignored
        }
        final String cardTypeId = message.cardTypeId;
        final String cardTitle = message.title;
        // Final copy so the lambdas below can capture the possibly adjusted index.
        final int cardIndex = sparseIndex;

        // Update geofencing
        List locations = message.locations;
        if (locations != null) {
            mLocationModel.addOrUpdateAdminLocations(mView, cardId, cardTitle, locations,
                    this::askUserForLocationPermission);
        }

        // Update admin-defined timestamps
        List<Timestamp> timeStamps = message.timestamps;
        if (timeStamps != null) {
            mTimeModel.addOrUpdateAdminDefinedTimestamps(cardId, cardTitle, timeStamps);
        }

        // Clear any notification shown for this card
        clearNotification(cardId);
        // The group name arrives in a callback, so the model write and the UI change below all
        // happen inside it.
        ModelHelper.getGroupName(groupId, cardTypeId, groupName -> {

            JSONObject cardType = JsonUtils.getBusinessIdsFromParameters(cardId);
            String businessIds = null;
            // Business ids are computed only when the card's parameters yield at least one entry;
            // otherwise null is passed on.
            if (cardType.length() > 0) {
                JSONObject sortedBusinessIds = JsonUtils.getSortedBusinessIds(cardType);
                businessIds = JsonUtils.getModifiedBusinessIds(sortedBusinessIds);
            }

            final String appLaunchUrl = JsonUtils.getAppLaunchUrl(cardId);
            // An existing card is updated in the model first, and the UI reacts on the main
            // thread. A new card is shown in the deck first and inserted into the model
            // afterwards.
            if (ModelHelper.cardExists(cardId)) {
                ModelHelper.updateCardData(message, businessIds, appLaunchUrl, cardIndex,
                        status, groupName, algorithm,
                        groupChanged -> AppExecutors.doOnMainThread(() -> {
                            // A group change rebuilds the whole deck through onGroupChanged, which
                            // is skipped during a search. Otherwise the card's own group is
                            // refreshed only when front is true.
                            if (groupChanged) {
                                sLogger.debug("Updating existing card. Group changed. New group ID: " + groupId);
                                onGroupChanged();
                            } else if (front) {
                                sLogger.debug("Updating existing card. Group unchanged");
                                // With a sparse index, updateGroupIfIndexChanged both repositions
                                // and refreshes the group. The plain refresh runs when there is no
                                // index or the index did not change.
                                if (cardIndex == -1 || !updateGroupIfIndexChanged(cardId, cardIndex)) {
                                    AppExecutors.doOnMainThread(() -> updateDisplayedGroup(groupId));
                                }
                            }
                            // For updates, the caller's callback runs on the main thread after the
                            // UI step. For new cards it is handed to the model insert instead.
                            callback.run();
                        }));
            } else {
                // addDisplayedCard creates the displayed group if none exists yet.
                AppExecutors.doOnMainThread(() -> addDisplayedCard(cardId, groupId, groupName, cardIndex));
                // The model insert path is chosen by the real group, independent of whether a
                // displayed group exists.
                if (ModelHelper.getGroup(groupId) != null) {
                    sLogger.debug("Adding to existing group");
                    //add card to the existing group
                    ModelHelper.insertCardToExistingGroup(message, businessIds, appLaunchUrl, cardIndex, groupName, algorithm, callback);
                } else {
                    sLogger.debug("Creating new group for new card");
                    ModelHelper.insertCardToNewGroup(message, businessIds, appLaunchUrl, groupName, algorithm, callback);
                }
            }
        });
    }

    /**
     * Updates the card's index within its displayed group, if it changed.
     * @return true if the index changed and the group was updated.
     */
    public synchronized boolean updateGroupIfIndexChanged(String cardId, int cardIndex) {
        // Searches the displayed groups, so during a search this finds the one-card result group.
        Group group = getGroupContainingCardId(cardId);
        if (group == null) {
            sLogger.error("Failed to update card {}'s index within its group because failed to get its group", cardId);
            return false;
        }
        // The model index is written only when the displayed group reports a change, keeping the
        // UI and the model in step.
        if (group.updateSparseIndex(cardId, cardIndex)) {
            // card index changed, update UI and model
            sLogger.info("Card {}'s index in group changed. Updating group in UI.", cardId);
            updateDisplayedGroup(group);
            ModelHelper.updateIndexOfCardWithinGroup(cardId, cardIndex);
            return true;
        }

        return false;
    }

    /**
     * Refreshes by id; a group that is not displayed, for example during a search, is only logged.
     */
    private synchronized void updateDisplayedGroup(final String groupId) {
        Group group = getDisplayedGroup(groupId);
        if (group == null) {
            sLogger.error("Trying to update displayed group but couldn't find it! Group ID: " + groupId);
            return;
        }
        updateDisplayedGroup(group);
    }

    private synchronized void updateDisplayedGroup(Group group) {
        // A group has been updated, just notify the relevant view adapter that one of its data items have changed
        int position = mDisplayedGroups.indexOf(group);
        mView.updateGroup(position);
    }

    private synchronized void addDisplayedCard(String newCardId, String groupId, String groupName, int sparseIndex) {

        Group groupToInsertInto = getDisplayedGroup(groupId);
        if (groupToInsertInto != null) {
            // The sparse index decides where the card lands. Its actual position is read back
            // afterwards, so the view gets the real list index.
            groupToInsertInto.addCardId(sparseIndex, newCardId);
            int cardPositionInGroup = groupToInsertInto.getCardIdsAsList().indexOf(newCardId);
            int groupPositionInDeck = mDisplayedGroups.indexOf(groupToInsertInto);
            mView.addCardToGroup(groupPositionInDeck, cardPositionInGroup, newCardId);
        } else { // New group, appended at the end of the deck
            // An appended group takes the current count as its deck index, keeping the deck index
            // equal to its list position.
            int deckIndex = getGroupCount();
            Group newGroup = new Group(groupId, groupName, newCardId, deckIndex);
            mDisplayedGroups.add(newGroup);
            mView.insertGroup(deckIndex);

            // Only scroll to the new group if the deck is already scrolled to the bottom.
            if (mScrollWhenGroupAdded) {
                mView.scrollDeckToPosition(deckIndex);
            }
        }
        // Any added card ends the downloading state, so a deck that later empties shows "no cards
        // found".
        mDownloadingCards = false;
        mView.hideInfoMessage();
    }

    @Override
    public void onCardDeleted(String deletedCardId) {
        // The list and view are changed inside a main-thread task, like the other model-driven UI
        // updates here.
        AppExecutors.doOnMainThread(() -> {
            Group group = getGroupContainingCardId(deletedCardId);
            if (group == null) {
                sLogger.error("Tried to remove card from the UI but could not find group containing that card. Card ID: {}", deletedCardId);
                return;
            }

            int groupPosition = mDisplayedGroups.indexOf(group);
            // removeCardId returns the card's former position, which the view needs to remove that
            // card row.
            int cardPosition = group.removeCardId(deletedCardId);

            // An emptied group is removed from the deck rather than shown as an empty group.
            if (group.size() == 0) {
                sLogger.debug("Removed group {}, which contained card {}, from the UI", group.getGroupId(), deletedCardId);
                removeGroup(groupPosition);
                mView.removeGroup(groupPosition);
            } else {
                sLogger.debug("Removed card {} from group {} in the UI", deletedCardId, group.getGroupId());
                mView.removeCardFromGroup(groupPosition, cardPosition);
            }

            updateInfoMessage();
        });
    }

    private void removeGroup(int groupPosition) {
        // Groups after the removed one move up by one place. Their deck indexes are lowered before
        // the removal so each stays equal to its list position.
        for (int i = groupPosition + 1; i < mDisplayedGroups.size(); i++) {
            Group group = mDisplayedGroups.get(i);
            int newPosition = i - 1;
            group.setDeckIndex(newPosition);
        }
        mDisplayedGroups.remove(groupPosition);
    }

    /**
     * Returns the first displayed group that lists the card, or null if no group lists it.
     */
    private Group getGroupContainingCardId(String deletedCardId) {
        for (Group group : mDisplayedGroups) {
            if (group.getCardIdsAsList().contains(deletedCardId)) {
                return group;
            }
        }
        return null;
    }

    private void onGroupChanged() {
        if (isSearching()) {
            return;
        }

        // The deck is rebuilt on the UI thread; during a search the result list is left alone.
        mView.runOnUiThread(this::resetDeck);
    }

    void onGroupMoved(int from, int to) {
        sLogger.trace("Moving group from position {} to {}", from, to);
        // Moves by adjacent swaps, so each step also updates deck indexes and the model. For
        // example, moving from 1 to 3 swaps 1 with 2, then 2 with 3, leaving the moved group at 3
        // and the other two one place up.
        if (from < to) {
            for (int i = from; i < to; i ++) {
                swapGroupPositions(i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                swapGroupPositions(i, i - 1);
            }
        }
        // The view is told of the single move only after the list and the model already match the
        // new order.
        mView.moveGroup(from, to);
    }

    boolean isDragToReorderEnabled() {
        return !isSearching();
    }

    /**
     * Both deck indexes, the displayed list and the model order are swapped together; leaving any
     * one out would make them disagree.
     */
    private void swapGroupPositions(int a, int b) {
        Group groupA = mDisplayedGroups.get(a), groupB = mDisplayedGroups.get(b);
        groupA.setDeckIndex(b);
        groupB.setDeckIndex(a);
        Collections.swap(mDisplayedGroups, a, b);
        ModelHelper.swapGroupPositions(a, b);
    }

    int getGroupCount() {
        return mDisplayedGroups.size();
    }

    /**
     * Adapter positions are list indexes; an out-of-range position throws.
     */
    Group getGroupForAdapterPosition(int adapterPosition) {
        return mDisplayedGroups.get(adapterPosition);
    }

    void showCard(String qaKey) {
        // Records the card's last viewed time before the view opens it.
        ModelHelper.updateLastViewedTime(qaKey);
        mView.showCard(qaKey);
    }

    void onShareClicked(String qaKey) {
        mView.shareCard(qaKey);
    }

    private void clearNotification(String qaKey) {
        // The view supplies the system service; if the manager is null, nothing is cleared.
        NotificationManager nMgr = ((NotificationManager) mView.getSystemService(Context.NOTIFICATION_SERVICE));
        if (nMgr != null) {
            StatusBarNotification[] activeNotifications = nMgr.getActiveNotifications();
            sLogger.debug("number of active notifications " + activeNotifications.length);
            if (qaKey != null) {
                for (StatusBarNotification activeNotification : activeNotifications) {
                    String tag = activeNotification.getTag();
                    int id = activeNotification.getId();
                    // For a given card id, untagged notifications are cancelled as well as those
                    // tagged with that id. A null id cancels every notification.
                    if (tag == null) {
                        nMgr.cancel(id);
                    } else if (tag.equals(qaKey)) {
                        nMgr.cancel(tag, id);
                        sLogger.debug("cleared notification with cardID: " + tag);
                    }
                }
            } else {
                nMgr.cancelAll();
            }
        }
    }

    void onRefresh() {
        mDownloadingCards = true;
        updateInfoMessage();
    }

    void onZipDownloaded(boolean wereDocumentsUpdated) {
        mDownloadingCards = false;
        // When documents were updated, the info message is left unchanged here.
        if (!wereDocumentsUpdated) {
            updateInfoMessage();
        }
    }

    void onScrollChanged(boolean isAtTheBottomOfTheList) {
        mScrollWhenGroupAdded = isAtTheBottomOfTheList;
    }

    // title resource ids of the items to show in the overflow menu
    ArrayList<Integer> getOverflowMenuItemTitleIds() {
        // Items come in order: passcode entries, the CCSL entry, then either exit demo or activity
        // log and reset. For example, passcode set, fingerprint allowed but not set, sensor
        // present, outside a Chinese time zone and not in demo mode gives change passcode, enable
        // fingerprint, activity log, reset app.
        ArrayList<Integer> items = new ArrayList<>();

        PasscodeSettings passcodeSettings = ModelHelper.getCachedPasscodeSettings();
        // With no cached passcode settings, no passcode or fingerprint entries appear.
        if (passcodeSettings != null) {
            if (!passcodeSettings.isPasscodeSet()) {
                items.add(R.string.set_passcode);
            } else {
                items.add(R.string.change_passcode);
                if (passcodeSettings.passcodePolicy.allowsFingerprint()) {
                    if (passcodeSettings.isFingerprintAuthSet()) {
                        items.add(R.string.disable_fingerprint_authentication);
                    } else if (SharedPrefsUtils.hasFingerprintSensor()) {
                        items.add(R.string.enable_fingerprint_authentication);
                    }
                }
            }
        }

        if (CardsApplication.getApplicationInstance().isInChineseTimeZone()) {
            items.add(R.string.title_ccsl);
        }

        if (ModelHelper.isInDemoMode()) {
            items.add(R.string.exit_demo);
        } else {
            items.add(R.string.activity_log);
            items.add(R.string.reset_app);
        }

        return items;
    }

    void onOverflowMenuItemClicked(int title) {
        switch (title) {
            case R.string.activity_log:
                mView.showActivityLog();
                break;
            case R.string.set_passcode:
                mView.showSetPasscodeScreen(true);
                break;
            case R.string.change_passcode:
                mView.showChangePasscodeScreen();
                break;
            case R.string.enable_fingerprint_authentication:
                mView.showFingerprintAuthenticationScreen();
                break;
            case R.string.disable_fingerprint_authentication:
                // Fingerprint is disabled by loading the settings, changing them and saving them
                // back; on failure nothing changes.
                ModelHelper.getPasscodeSettings(new PasscodeSettings.GetCallback() {
                    @Override
                    public void onSuccess(PasscodeSettings passcodeSettings) {
                        passcodeSettings.setFingerprintAuth(false);
                        ModelHelper.setPasscodeSettings(passcodeSettings);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                break;
            case R.string.title_ccsl:
                mView.showCcslPrivacyStatement();
                break;
            case R.string.exit_demo:
            // Exit demo and reset app share one confirmation dialog, titled reset app.
            case R.string.reset_app:
                // The exiting alert is shown before the dialog. Cancelling clears it again, while
                // confirming stops the web view, resets the app and clears every notification.
                mView.showExitingAlert(true);
                mView.showDialog(R.string.reset_app, R.string.reset_app_confirmation_text,
                        () -> {
                            mView.stopWebView();
                            ((CardsApplication) mView.getApplication()).resetApp();
                            // remove notifications
                            clearNotification(null);
                        }, () -> {
                            mView.showExitingAlert(false);
                        });
                break;
        }
    }

    void addPlaceholderCardsIfAny() {
        // Adds every stored placeholder card that isn't displayed yet, either to its existing
        // display group or to a new group.
        mPlaceholderCardRepository.getAllPlaceholderCards(placeholderCards -> {
            // A null list adds nothing.
            if (placeholderCards != null) {
                for (PlaceholderCard placeholderCard : placeholderCards) {
                    String groupId = placeholderCard.getGroupId();
                    String cardId = placeholderCard.getCardId();

                    ArrayList<String> groupCardIds = new ArrayList<>();
                    Group displayGroup = getDisplayedGroup(groupId);
                    if (displayGroup != null) {
                        groupCardIds = displayGroup.getCardIdsAsList();
                    }
                    //check if card exists for that group in current list
                    if (displayGroup != null && groupCardIds.contains(cardId)) {
                        // A placeholder already listed in its displayed group is skipped, so it is
                        // not added twice.
                        continue;
                    }
                    String cardTypeId = placeholderCard.getCardTypeId();
                    // Once the group name is known, the placeholder is inserted at sparse index 0.
                    // addDisplayedCard is called directly in that callback, not through the
                    // main-thread executor.
                    sLogger.debug("Adding placeholder card for cardId: {} , cardTypeId: {}", cardId, cardTypeId);
                    // Placeholder card is getting added in stream.
                    ModelHelper.getGroupName(groupId, cardTypeId, groupName ->
                            addDisplayedCard(cardId, groupId, groupName, 0));
                }
            }
        });
    }

    public void removePlaceholderCard(String cardId) {
        sLogger.debug("Removing placeholder card entry from db for card id {}", cardId);
        // Only the stored placeholder entry is deleted here; the displayed card is not touched.
        mPlaceholderCardRepository.deletePlaceholderCard(cardId);
    }

    @Override
    public void onSubscriptionsUpdated(ArrayList<Subscription> subscriptions) {
        //get cards with cardtype id
        if (subscriptions == null) {
            return;
        }
        // For each subscribed card type, the group of every matching card is refreshed on the main
        // thread. A group holding several such cards is refreshed once per card.
        for (Subscription subscription : subscriptions) {
            String cardTypeId = subscription.cardTypeId;
            ModelHelper.getCardsWithCardTypeId(cardTypeId, cards -> {
                //update views
                for (Card card : cards) {
                    sLogger.debug("Updating subscription details of card " + card.getCardTypeId());
                    String groupId = card.getGroupId();
                    AppExecutors.doOnMainThread(() -> updateDisplayedGroup(groupId));
                }
            });
        }
    }
}
