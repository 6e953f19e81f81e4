package com.sap.content2go.model;

import android.content.Context;

import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.repositories.RepositoriesHelper;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// this class fakes actions that would require network so the app works without a server in demo mode
// many functions will do nothing or just call their callbacks, since we don't talk to a
// remote server while in demo mode
class DemoNetworkingHelper {
    private static final Logger sLogger = LoggerFactory.getLogger(DemoNetworkingHelper.class);

    /**
     * Set only by init. getNews and sendSelectedAction use these fields, so calling them before
     * init throws NullPointerException.
     */
    private static SubscriptionsRepository mSubscriptionsRepository;
    private static ActionsRepository mActionsRepository;

    private static boolean sInitialized = false;

    // card type ID of the sample news card
    private static final String NEWS_CARD_TYPE_ID = "6FA7FF29-E6C1-4C43-9928-2041C38D0988";

    // reads in the repositories needed for implementing the demo functionality of the app
    static void init(Context context) {
        mSubscriptionsRepository = RepositoriesHelper.getSubscriptionsRepository(context);
        mActionsRepository = RepositoriesHelper.getActionsRepository(context);

        sInitialized = true;
    }

    /**
     * The callback runs on the calling thread, unlike deleteCard and unsubscribe, which post it to
     * a background thread.
     */
    static void register(final NetworkingHelper.Callback callback) {
        // there is no need to register a user in demo mode so we simply return a success to the caller
        callback.onSuccess(null);
    }

    static void unregister(NetworkingHelper.Callback callback) {
        callback.onSuccess(null);
    }

    static void downloadCards() {
        // Uses the same broadcast type tag as a real full download, so receivers handle both the
        // same way. A failed copy broadcasts hasChanges false.
        FileSystemUtils.copyDemoZip(null, new FileSystemUtils.Callback() {
            @Override
            public void onSuccess(String data) {
                sLogger.info("Demo zip successfully copied");
                NetworkingHelper.broadcastZipDownloadComplete(true, "EXTRA_ZIP_DOWNLOAD_ALL_CARDS", null);
            }

            @Override
            public void onFailure() {
                sLogger.error("Failed to copy demo zip");
                NetworkingHelper.broadcastZipDownloadComplete(false, "EXTRA_ZIP_DOWNLOAD_ALL_CARDS", null);
            }
        });
    }

    static void downloadSingleCard(String cardId) {
        // this method does nothing in demo mode
        sLogger.warn("Cannot download single card in demo mode");
    }

    static void downloadSubscribedCard(String cardTypeId) {
        // this method does nothing in demo mode
        sLogger.warn("Cannot download subscribed card in demo mode");
    }

    static void downloadSubscribedFlavor(String cardTypeId, String flavor) {
        // this method does nothing in demo mode
        sLogger.warn("Cannot download flavor in demo mode");
    }

    static void sendSelectedAction(String cardId, final ActionsRepository.SendActionCallback callback) {
        // the action has "been sent" to the server so we can now delete it from local storage
        callback.onSuccess();

        ModelHelper.deleteCard(cardId, false, null, null);

        // The performed action is looked up, then passed to deletePerformedAction when the lookup
        // completes.
        mActionsRepository.getPerformedAction(cardId, mActionsRepository::deletePerformedAction);
    }

    static void deleteCard(final NetworkingHelper.Callback callback) {
        // there is no server to delete the card from in demo mode
        AppExecutors.doOnBackgroundThread(() -> {
            if(callback != null) {
                callback.onSuccess(null);
            }
        });
    }

    static void getSubscriptions(final NetworkingHelper.Callback callback) {
        FileSystemUtils.readDemoSubscriptions(new FileSystemUtils.Callback() {
            @Override
            public void onSuccess(String data) {
                sLogger.info("Successfully read demo subscriptions file");
                callback.onSuccess(data);
            }

            @Override
            public void onFailure() {
                sLogger.error("Failed to read demo subscriptions file");
                callback.onFailureOrBadResponse(false);
            }
        });
    }

    static void subscribe(final String cardTypeId, final SubscriptionsRepository.SetOperationCallback callback) {
        // in demo mode, subscribing copies the demo card zip file for the card type
        FileSystemUtils.copyDemoZip(cardTypeId, new FileSystemUtils.Callback() {
            @Override
            public void onSuccess(String data) {
                sLogger.info("Got demo zip for subscription with card type ID " + cardTypeId);
                NetworkingHelper.broadcastZipDownloadComplete(true, "EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD", cardTypeId);
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                sLogger.error("Failed to get demo zip for subscription with card type ID " + cardTypeId);
                NetworkingHelper.broadcastZipDownloadComplete(false, "EXTRA_ZIP_DOWNLOAD_SUBSCRIBED_CARD", cardTypeId);
                callback.onFailureOrBadResponse(false);
            }
        });
    }

    static void unsubscribe(final SubscriptionsRepository.SetOperationCallback callback) {
        // just return success to the caller since there is no server to unsubscribe from
        // in demo mode
        AppExecutors.doOnBackgroundThread(callback::onSuccess);
    }

    static void deleteFlavor(String cardTypeId, String flavorId, SubscriptionsRepository.SetOperationCallback callback) {
        // in demo mode, we just need to return success to the caller since there is no server
        // to alert that we are deleting a flavor
        AppExecutors.doOnBackgroundThread(callback::onSuccess);
    }

    static void getClientPolicies(final NetworkingHelper.Callback callback) {
        // demo mode simulates having none of the client policies enabled
        callback.onSuccess("{}");
    }

    // return -200 if the user has subscribed to the sample news card
    // return 204 if the user has not subscribed to the card
    static void getNews(final NetworkingHelper.Callback callback) {
        // A missing subscription row is reported as a failure, not as "204".
        mSubscriptionsRepository.getSubscription(NEWS_CARD_TYPE_ID, subscription -> {
            if(subscription != null) {
                if(subscription.subscribed) {
                    // note that this is a magic string
                    callback.onSuccess("-200");
                } else {
                    callback.onSuccess("204");
                }
            } else {
                callback.onFailureOrBadResponse(false);
            }
        });
    }

    // return a failure, since there is no server endpoint to deliver this data from
    static void getBusinessData(final String path, final NetworkingHelper.Callback callback) {
        callback.onFailureOrBadResponse(false);
    }

    static void uploadLogs() {
        // don't upload any logs, because there is no server!
    }

    static void registerCard(String url, String cardId, final NetworkingHelper.Callback callback) {

    }

    /**
     * True only after init has run in this process.
     */
    static boolean isInitialized() {
        return sInitialized;
    }

    static void enablePossiblyStaleDeck() {
        // do nothing here
    }
}
