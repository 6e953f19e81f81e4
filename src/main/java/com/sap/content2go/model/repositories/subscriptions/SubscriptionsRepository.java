package com.sap.content2go.model.repositories.subscriptions;

import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.SubscriptionFlavor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// SubscriptionRepository fetches and updates information about subscriptions from disk or
// over the network, storing them on disk and notifying any observers
// who have registered
public interface SubscriptionsRepository {

    /* Interface containing callback methods */

    // SubscriptionRepository observer informed of subscriptions update
    interface SubscriptionsRepositoryObserver {
        /**
         * Invoked from work queued with AppExecutors.doOnDiskThread. A network refresh passes the
         * new or changed subscriptions, or all of them when none changed. A subscribed-status
         * change passes a single-element list.
         */
        void onSubscriptionsUpdated(ArrayList<Subscription> updatedSubscriptions);
    }

    // Callback for getting or updating a list; the model is where the data comes from
    interface GetListCallback {
        /* Callback to be implemented that is completed when the data from
         * the model arrives either from disk or from Internet.
         */
        void onComplete(Subscription[] subscriptions); // nullable param
    }

    // Callback for getting one object, e.g. a single subscription; the model is where the data comes from
    interface GetOneCallback {
        /* Callback to be implemented that is completed when the data from
         * the model arrives from disk.
         */
        void onComplete(Subscription subscription);
    }

    // Callback for setting something remotely, i.e. possibly leading to server responses
    interface SetOperationCallback {
        /* Callback to be implemented that is completed when the data was
         * successfully processed remotely
         */
        void onSuccess();

        /* Callback to be implemented that is completed when the data
         * was not successfully processed remotely,
         * for example because of a missing internet connection
         */
        void onFailureOrBadResponse(boolean fatal);
    }

    // Callback called when retrieving imagePaths
    interface ImagePathsCallback {
        /* Callback to be implemented to provide the list of imagePaths to
         * the action performer
         */
        void onComplete(List<String> imagePaths);
    }

    /* Interface containing possible SubScriptionsRepository operations*/

    // Subscribe to subscriptions repository notifications
    void registerSubscriptionsRepositoryObserver(SubscriptionsRepositoryObserver
                                                         subscriptionsRepositoryObserver);

    // Unsubscribe from subscriptions repository notifications
    void unregisterSubscriptionsRepositoryObserver(SubscriptionsRepositoryObserver
                                                           subscriptionsRepositoryObserver);

    // Reset the data model of SubscriptionsRepository;
    // use after e.g. user logged out
    void reset();

    /* GET operations for SubscriptionsRepository */

    // Get all subscriptions from disk
    // NOTE: Callback is always executed regardless of whether or not any changes were made
    void getSubscriptions(GetListCallback callback);

    // Update all subscriptions from network and disk
    // NOTE: Callback is always executed regardless of whether or not any changes were made
    void updateSubscriptions(GetListCallback callback);

    // Get a single subscription from disk
    void getSubscription(String cardTypeId, GetOneCallback callback);

    /* Network synchronized SET operations for SubscriptionsRepository */

    // Change the subscription state of a card
    // to 'true' or 'false' when sending it to the remote server
    void subscribeOrUnsubscribe(String cardTypeId, boolean subscribe,
                                JSONArray parameters, SetOperationCallback callback);

    // Replace the flavors of a subscription
    void updateFlavors(String cardTypeId, ArrayList<SubscriptionFlavor> flavors);

    // Delete a flavor of a subscription on the server
    void deleteFlavor(String cardTypeId, String flavorId, SetOperationCallback callback);

    // Update subscription's subscribed status
    void updateSubscribedStatus(String cardTypeId, boolean subscribed);

    // Returns paths to downloaded images of given cardTypeID
    void getDownloadedCardsImagePaths(String cardTypeId, ImagePathsCallback callback);

    /**
     * Removes the local card data for this card type. The stored subscription is deleted as well
     * only when subscriptionDeletedOnServer is true. A plain unsubscribe passes false.
     */
    void onUnsubscribeOrSubscriptionDeletion(String cardTypeId, boolean subscriptionDeletedOnServer);

    // Enum to describe the current Subscription Status Flavor
    enum SubscriptionStatus {
        DEVELOPMENT,
        PROTOTYPE,
        PRODUCTIVE
    }
}
