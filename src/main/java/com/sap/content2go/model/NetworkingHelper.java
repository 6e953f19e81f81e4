/*
 * Routes every networking request of the model layer to either the demo implementation or the real
 * server implementation. Each method asks ModelHelper.isInDemoMode() again on every call and
 * forwards its arguments, so the choice follows the current mode rather than the mode at init. For
 * several calls the demo side receives fewer arguments and answers locally, mostly by invoking the
 * callback at once or by copying bundled zip files. init must run before any download completion
 * is broadcast, because it sets the broadcast manager used for that.
 */
package com.sap.content2go.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// dispatches networking calls to the demo or the real implementation depending on demo mode
public class NetworkingHelper {
    private static final Logger sLogger = LoggerFactory.getLogger(NetworkingHelper.class);

    /**
     * Set by init and used only by broadcastZipDownloadComplete; it stays null until init runs.
     */
    private static LocalBroadcastManager sBroadcastManager;

    public static void init(Context context) {
        sBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Only the helper for the mode active at this moment is initialized; the other one stays
        // uninitialized.
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.init(context);
        } else {
            RealNetworkingHelper.init(context);
        }
    }

    public static void register(final Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            // In demo mode registration succeeds immediately with null data and no network call.
            DemoNetworkingHelper.register(callback);
        } else {
            RealNetworkingHelper.register(callback);
        }
    }

    public static void unregister(Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.unregister(callback);
        } else {
            RealNetworkingHelper.unregister(callback);
        }
    }

    public static void downloadCards() {
        if(ModelHelper.isInDemoMode()) {
            // The demo path copies the bundled demo zip and broadcasts the result with download
            // type "EXTRA_ZIP_DOWNLOAD_ALL_CARDS" and no card type.
            DemoNetworkingHelper.downloadCards();
        } else {
            RealNetworkingHelper.downloadCards();
        }
    }

    public static void downloadSingleCard(String cardId) {
        if(ModelHelper.isInDemoMode()) {
            // The demo path only logs a warning; no card is fetched and nothing is broadcast.
            DemoNetworkingHelper.downloadSingleCard(cardId);
        } else {
            RealNetworkingHelper.downloadSingleCard(cardId);
        }
    }

    public static void downloadSubscribedCard(String cardTypeId) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.downloadSubscribedCard(cardTypeId);
        } else {
            RealNetworkingHelper.downloadSubscribedCard(cardTypeId);
        }
    }

    public static void downloadSubscribedFlavor(String cardTypeId, String flavor) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.downloadSubscribedFlavor(cardTypeId, flavor);
        } else {
            RealNetworkingHelper.downloadSubscribedFlavor(cardTypeId, flavor);
        }
    }

    public static void sendSelectedAction(String cardId, String actionId, boolean expectChallengeResult,
                                          JSONArray responseDataList, final ActionsRepository.SendActionCallback callback) {
        if(ModelHelper.isInDemoMode()) {
            // The demo path drops the action ID, challenge flag and response data, reports success
            // first, then deletes the card and its performed action locally.
            DemoNetworkingHelper.sendSelectedAction(cardId, callback);
        } else {
            RealNetworkingHelper.sendSelectedAction(cardId, actionId, expectChallengeResult, responseDataList, callback);
        }
    }

    public static void deleteCard(final String cardId, final Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            // The card ID is used only by the real path; the demo path reports success on a
            // background thread and accepts a null callback.
            DemoNetworkingHelper.deleteCard(callback);
        } else {
            RealNetworkingHelper.deleteCard(cardId, callback);
        }
    }

    public static void getSubscriptions(final Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.getSubscriptions(callback);
        } else {
            RealNetworkingHelper.getSubscriptions(callback);
        }
    }

    public static void subscribe(final String cardTypeId, JSONArray selectedSubscriptionParameters,
                                 final SubscriptionsRepository.SetOperationCallback callback) {
        if(ModelHelper.isInDemoMode()) {
            // The selected parameters are ignored in demo mode; the card type's demo zip is copied
            // and broadcast as a subscribed-card download before the callback fires.
            DemoNetworkingHelper.subscribe(cardTypeId, callback);
        } else {
            RealNetworkingHelper.subscribe(cardTypeId, selectedSubscriptionParameters, callback);
        }
    }

    public static void unsubscribe(final String cardTypeId, SubscriptionsRepository.SetOperationCallback callback) {
        if(ModelHelper.isInDemoMode()) {
            // Demo unsubscribing ignores the card type ID and reports success on a background
            // thread.
            DemoNetworkingHelper.unsubscribe(callback);
        } else {
            RealNetworkingHelper.unsubscribe(cardTypeId, callback);
        }
    }

    public static void deleteFlavor(String cardTypeId, String flavor, SubscriptionsRepository.SetOperationCallback callback) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.deleteFlavor(cardTypeId, flavor, callback);
        } else {
            RealNetworkingHelper.deleteFlavor(cardTypeId, flavor, callback);
        }
    }

    public static void registerCard(String url, String subscriber, final Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.registerCard(url, subscriber, callback);
        } else {
            RealNetworkingHelper.registerCard(url, subscriber, callback);
        }
    }

    static void getClientPolicies(final Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            // The demo path answers with the JSON text "{}", an object with no policies.
            DemoNetworkingHelper.getClientPolicies(callback);
        } else {
            RealNetworkingHelper.getClientPolicies(callback);
        }
    }

    public static void uploadLogs() {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.uploadLogs();
        } else {
            RealNetworkingHelper.uploadLogs();
        }
    }

    public static boolean isInitialized() {
        if(ModelHelper.isInDemoMode()) {
            // Reports only the helper for the current mode, so after a mode switch this can return
            // false even though init ran.
            return DemoNetworkingHelper.isInitialized();
        } else {
            return RealNetworkingHelper.isInitialized();
        }
    }

    public static void enablePossiblyStaleDeck() {
        if(ModelHelper.isInDemoMode()) {
            DemoNetworkingHelper.enablePossiblyStaleDeck();
        } else {
            RealNetworkingHelper.enablePossiblyStaleDeck();
        }
    }

    static void getNews(Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            // Demo answers depend only on the locally stored sample news subscription, never on
            // the network.
            DemoNetworkingHelper.getNews(callback);
        } else {
            RealNetworkingHelper.getNews(callback);
        }
    }

    public static void getBusinessData(String url, Callback callback) {
        if(ModelHelper.isInDemoMode()) {
            // Demo mode always reports a failure with badResponse set to false.
            DemoNetworkingHelper.getBusinessData(url, callback);
        } else {
            RealNetworkingHelper.getBusinessData(url, callback);
        }
    }

    /**
     * A LocalBroadcastManager broadcast stays inside this process. Receivers must register through
     * LocalBroadcastManager for "ACTION_ZIP_DOWNLOAD_COMPLETE" and read the extras by these exact
     * keys. cardTypeId is the downloaded subscription's card type, null for other downloads.
     */
    static void broadcastZipDownloadComplete(boolean hasChanges, String downloadType, String cardTypeId) {
        sLogger.info("Zip download complete! Broadcasting message. Changes " + hasChanges + ". Download type " + downloadType);

        // The intent names no component, so it reaches every local receiver registered for the
        // action string.
        Intent intent = new Intent();
        intent.setAction("ACTION_ZIP_DOWNLOAD_COMPLETE");
        intent.putExtra("EXTRA_ZIP_HAS_CHANGES", hasChanges);
        intent.putExtra("EXTRA_ZIP_DOWNLOAD_TYPE", downloadType);
        intent.putExtra("EXTRA_SUBSCRIPTION_CARD_TYPE_ID", cardTypeId);
        sBroadcastManager.sendBroadcast(intent);
    }

    /**
     * onSuccess may receive null data, as the demo register and unregister paths pass; the demo
     * paths always pass false to onFailureOrBadResponse.
     */
    public interface Callback {
        void onSuccess(String data);
        void onFailureOrBadResponse(boolean badResponse);
    }
}
