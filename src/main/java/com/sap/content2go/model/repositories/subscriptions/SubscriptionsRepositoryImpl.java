/*
 * Keeps the locally stored subscriptions in step with the server and tells registered observers
 * when they change. Database work goes through the DAO inside AppExecutors disk-thread tasks, and
 * server calls go through NetworkingHelper, so callbacks run on whichever thread finishes that
 * work rather than on the caller's thread. updateSubscriptions reads the stored array first. It
 * then either returns that array (demo mode with stored data) or fetches from the server, deletes
 * subscriptions the server no longer lists, carries over local flags, inserts the new array and
 * notifies observers. The observer list is the shared state, guarded by this object's monitor.
 */
package com.sap.content2go.model.repositories.subscriptions;

import android.content.Context;

import com.google.gson.Gson;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.FileSystemUtils;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.daos.SubscriptionDao;
import com.sap.content2go.model.entities.Card;
import com.sap.content2go.model.entities.Subscription;
import com.sap.content2go.model.json.SubscriptionFlavor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionsRepositoryImpl implements SubscriptionsRepository {
    private static final Logger sLogger = LoggerFactory.getLogger(SubscriptionsRepositoryImpl.class);
    // SubscriptionsRepository observers which are notified
    // when subscriptions are updated
    private ArrayList<SubscriptionsRepositoryObserver> mSubscriptionsRepositoryObservers;
    /**
     * DAO taken from the app database in the constructor; every database read and write in this
     * class goes through it.
     */
    private SubscriptionDao mDao;

    public SubscriptionsRepositoryImpl(Context context) {
        mDao = AppDatabase.getDatabase(context).subscriptionModel();
        mSubscriptionsRepositoryObservers = new ArrayList<>();
    }

    /**
     * Synchronized so that the snapshot taken in notifyObservers never sees the list mid-change;
     * contains() ignores an observer that is already registered, so it is notified once per
     * update.
     */
    @Override
    public synchronized void registerSubscriptionsRepositoryObserver(SubscriptionsRepositoryObserver
                                                                subscriptionsRepositoryObserver) {
        // make sure the observer list exists
        if (mSubscriptionsRepositoryObservers != null
                // and also make sure a possible observer to be added is not already in the list
                && !mSubscriptionsRepositoryObservers.contains(subscriptionsRepositoryObserver)) {
            mSubscriptionsRepositoryObservers.add(subscriptionsRepositoryObserver);
        }
    }

    @Override
    public synchronized void unregisterSubscriptionsRepositoryObserver(SubscriptionsRepositoryObserver
                                                                  subscriptionsRepositoryObserver) {
        if (mSubscriptionsRepositoryObservers != null) {
            // Removing an observer that was never registered leaves the list unchanged.
            mSubscriptionsRepositoryObservers.remove(subscriptionsRepositoryObserver);
        }
    }

    /**
     * Copies the list under the lock and calls observers outside it, so an observer may register
     * or unregister from inside onSubscriptionsUpdated without breaking the loop. Observers run on
     * the calling thread, for example the disk thread when called from updateSubscribedStatus.
     */
    private void notifyObservers(ArrayList<Subscription> updatedSubscriptions) {
        if (mSubscriptionsRepositoryObservers != null) {
            ArrayList<SubscriptionsRepositoryObserver> observers;
            synchronized (this) {
                observers = new ArrayList<>(mSubscriptionsRepositoryObservers);
            }
            for (SubscriptionsRepositoryObserver observer : observers) {
                observer.onSubscriptionsUpdated(updatedSubscriptions);
            }
        }
    }

    @Override
    public void reset() {
        // Only the subscription table is cleared; registered observers stay and nobody is
        // notified.
        AppExecutors.doOnDiskThread(() -> {
            // remove all subscriptions from disk
            mDao.clearSubscriptions();
        });
    }

    @Override
    public void getSubscriptions(GetListCallback callback) {
        // The callback runs on the disk thread with whatever array the DAO returns.
        AppExecutors.doOnDiskThread(() -> {
            Subscription[] subscriptions = mDao.getAllSubscriptions();
            callback.onComplete(subscriptions);
        });
    }

    @Override
    public void updateSubscriptions(GetListCallback callback) {
        // The stored array is read first because it serves both as the base for detecting changes
        // and as the fallback result when the network fails.
        getSubscriptions(oldSubscriptions ->
        {
            // in demo mode, the locally stored subscriptions are used if there are any
            if (ModelHelper.isInDemoMode() && oldSubscriptions != null
                    && oldSubscriptions.length != 0) {
                // Example: in demo mode with three stored subscriptions, the callback gets those
                // three and no request is sent; with none stored, the code falls through to the
                // network fetch.
                if (callback != null) {
                    callback.onComplete(oldSubscriptions);
                }
            } else {
                updateInternal(callback, oldSubscriptions);
            }
        });
    }

    /**
     * On a null response or a failure, the callback receives the old array, disk is left untouched
     * and observers are not notified.
     */
    private void updateInternal(GetListCallback callback, Subscription[] oldSubscriptions) {
        // fetch/update all subscriptions from network, caching them on disk
        NetworkingHelper.getSubscriptions(new NetworkingHelper.Callback() {

            @Override
            public void onSuccess(String response) {
                if (response == null) {
                    if (callback != null) {
                        callback.onComplete(oldSubscriptions);
                    }
                    return;
                }

                // convert the newly fetched subscriptions
                Subscription[] subscriptions = new Gson().fromJson(response, Subscription[].class);
                // Arrays.sort uses Subscription's natural ordering, so the array stored and handed
                // to the callback is in that order.
                Arrays.sort(subscriptions);
                // collect the subscriptions that are new or changed since the last time;
                // stays empty when there are no old subscriptions
                ArrayList<Subscription> updatedSubscriptions = new ArrayList<>();
                if (oldSubscriptions != null) {

                    // Runs before insertion: every old subscription with no equal entry in the
                    // fetched array is removed locally together with its cards.
                    deleteOldSubscriptions(oldSubscriptions, subscriptions);

                    for (Subscription subscription : subscriptions) {
                        // A fetched subscription counts as unchanged only if an equal old one
                        // exists and has the same cardTypeName. Example: old {A, B}, fetched {A, B
                        // renamed, C} gives updated = [B, C].
                        boolean subscriptionMightChanged = true;

                        // Carry over the locally stored customTimeAndLocationEnabled flags
                        // from the first matching old subscription
                        for (Subscription oldSubscription : oldSubscriptions) {
                            if (oldSubscription.equals(subscription)) {
                                // Flags are copied per flavor id; a fetched flavor with no
                                // matching old id keeps the value parsed from the response.
                                if (subscription.flavors != null && !subscription.flavors.isEmpty()
                                        && oldSubscription.flavors != null && !oldSubscription.flavors.isEmpty()) {
                                    // Both have flavors: copy the flag per flavor
                                    for (SubscriptionFlavor flavor : subscription.flavors) {
                                        for (SubscriptionFlavor oldFlavor : oldSubscription.flavors) {
                                            if (flavor.id.equals(oldFlavor.id)) {
                                                flavor.customTimeAndLocationEnabled = oldFlavor.customTimeAndLocationEnabled;
                                            }
                                        }
                                    }
                                } else {
                                    // No flavors: copy the flag of the subscription itself
                                    subscription.customTimeAndLocationEnabled =
                                            oldSubscription.customTimeAndLocationEnabled;
                                }
                                if (oldSubscription.cardTypeName
                                        .equals(subscription.cardTypeName)) {
                                    subscriptionMightChanged = false;
                                }
                                // Only the first equal old subscription is used for copying flags
                                // and for the name check.
                                break;
                            }
                        }

                        if (subscriptionMightChanged) {
                            updatedSubscriptions.add(subscription);
                        }
                    }
                }

                // by putting additional logic to be run after insertion in a lambda
                // this lambda can be run after the subscriptions are inserted
                insertSubscriptions(subscriptions, insertedSubscriptions -> {
                    // Runs after the insert has finished on the disk thread, so a later
                    // getSubscriptions returns the fetched data.
                    if (callback != null) {
                        callback.onComplete(subscriptions);
                    }
                    // When nothing was detected as changed, including when no old array existed,
                    // observers receive the full fetched array instead of an empty list, so each
                    // successful fetch notifies them.
                    notifyObservers(updatedSubscriptions.size() == 0
                            ? new ArrayList<>(Arrays.asList(subscriptions)) : updatedSubscriptions);
                });
            }

            @Override
            public void onFailureOrBadResponse(boolean fatalError) {
                if (callback != null) {
                    callback.onComplete(oldSubscriptions);
                }
            }
        });
    }

    @Override
    public void getSubscription(String cardTypeId, GetOneCallback callback) {
        // The callback may receive null when no row has this card type id.
        AppExecutors.doOnDiskThread(() -> {
            Subscription subscription = mDao.findSubscriptionByCardTypeId(cardTypeId);
            callback.onComplete(subscription);
        });
    }

    /**
     * Posts a disk task that calls getSubscription, which posts another, so the delete runs in a
     * second disk task; a missing row means nothing is deleted.
     */
    private void deleteSubscription(String cardTypeId) {
        AppExecutors.doOnDiskThread(() ->
                getSubscription(cardTypeId, subscription -> {
                    if (subscription != null) {
                        mDao.deleteSubscription(subscription);
                    }
                })
        );
    }

    /**
     * The callback gets the same array after the insert, on the disk thread.
     */
    private void insertSubscriptions(Subscription[] subcriptions, GetListCallback callback) {
        AppExecutors.doOnDiskThread(() -> {
            mDao.insertSubscriptions(subcriptions);
            callback.onComplete(subcriptions);
        });
    }

    @Override
    public void subscribeOrUnsubscribe(String cardTypeId, boolean subscribe,
                                       JSONArray parameters, SetOperationCallback callback) {

        // Wraps the caller's callback so local state is updated on server success.
        // updateSubscribedStatus only queues its work, so the caller's onSuccess can run before
        // the stored status changes.
        SetOperationCallback operationCallback = new SetOperationCallback() {

            @Override
            public void onSuccess() {
                // server request was successful: subscribe/unsubscribe card locally
                updateSubscribedStatus(cardTypeId, subscribe);
                // Passing false keeps the subscription row and only removes the card data through
                // ModelHelper.
                if (!subscribe) {
                    // if it was an unsubscribe operation, delete the local card data
                    onUnsubscribeOrSubscriptionDeletion(cardTypeId, false);
                }

                // and complete the callback
                callback.onSuccess();
            }

            @Override
            public void onFailureOrBadResponse(boolean subscriptionInvalid) {
                // server request was not successful
                // check if the subscription was invalid which it would be
                // if it was deleted on the server
                if (subscriptionInvalid) {
                    // The local lookup is asynchronous, so the caller's callback below is invoked
                    // before any local deletion happens.
                    sLogger.warn("Subscription of cardTypeId " + cardTypeId
                            + " does not exist on the server.");
                    // check if it actually exists on the phone
                    getSubscription(cardTypeId, subscription -> {
                        if (subscription != null) {
                            sLogger.debug("Subscription of cardTypeId " + cardTypeId
                                    + " found in local db meaning it was deleted from the server." +
                                    " Deleting card and subscription from db.");
                            // if so, delete it locally
                            onUnsubscribeOrSubscriptionDeletion(cardTypeId, true);
                        }
                    });
                }
                // in any case, complete the callback, e.g. to update the UI
                callback.onFailureOrBadResponse(subscriptionInvalid);
            }
        };

        // Parameters are sent only when subscribing; unsubscribing ignores them.
        if (subscribe) {
            NetworkingHelper.subscribe(cardTypeId, parameters, operationCallback);
        } else {
            NetworkingHelper.unsubscribe(cardTypeId, operationCallback);
        }
    }

    @Override
    public void updateFlavors(String cardTypeId, ArrayList<SubscriptionFlavor> flavors) {
        // Replaces the flavor list as a whole in the disk task; observers are not notified and a
        // missing subscription is only logged.
        getSubscription(cardTypeId, subscription -> {
            if (subscription == null) {
                sLogger.error("Failed to find subscription with card type id \""
                        + cardTypeId + "\" when trying to update subscription flavor");
                return;
            }
            subscription.flavors = flavors;
            mDao.updateSubscription(subscription);
        });
    }

    @Override
    public void deleteFlavor(String cardTypeId, String flavorId, SetOperationCallback callback) {
        // Local flavor data is not changed here; on server success a card download is started
        // before success is reported.
        NetworkingHelper.deleteFlavor(cardTypeId, flavorId, new SetOperationCallback() {
            @Override
            public void onSuccess() {
                NetworkingHelper.downloadCards();
                callback.onSuccess();
            }

            @Override
            public void onFailureOrBadResponse(boolean subscriptionInvalid) {
                callback.onFailureOrBadResponse(subscriptionInvalid);
            }

        });
    }

    @Override
    public void updateSubscribedStatus(String cardTypeId, boolean subscribed) {
        // Unlike updateFlavors, a successful update notifies observers with a one-element list
        // holding the changed subscription.
        AppExecutors.doOnDiskThread(() -> {
            Subscription subscription = mDao.findSubscriptionByCardTypeId(cardTypeId);
            if (subscription == null) {
                sLogger.error("Failed to find subscription with card type id \""
                        + cardTypeId + "\" when trying to update subscribed status");
                return;
            }
            subscription.subscribed = subscribed;
            mDao.updateSubscription(subscription);
            ArrayList<Subscription> subscriptions = new ArrayList<>(Collections.singletonList(subscription));
            notifyObservers(subscriptions);
        });
    }

    @Override
    public void getDownloadedCardsImagePaths(String cardTypeId, ImagePathsCallback callback) {
        // Filled inside the callback; cards hidden after an action and cards without an image file
        // are skipped, and the callback runs even when cards is null, possibly with an empty list.
        List<String> imagePaths = new ArrayList<>();
        ModelHelper.getCardsWithCardTypeId(cardTypeId, cards -> {
            if (cards != null) {
                for (Card card : cards) {
                    if (!card.isHiddenAfterAction()) {
                        File imageFile = FileSystemUtils.
                                getCardImageFile(card.getCardId(), false);
                        if (imageFile != null) {
                            imagePaths.add(imageFile.getPath());
                        }
                    }
                }
            }
            callback.onComplete(imagePaths);
        });
    }

    /**
     * Compares each old subscription with every fetched one using equals; each old one without a
     * match is deleted locally.
     */
    private void deleteOldSubscriptions(Subscription[] oldSubscriptions, Subscription[] subscriptions) {
        for (Subscription oldSubscription : oldSubscriptions) {
            boolean ifToDelete = true;

            for (Subscription newSubscription : subscriptions) {
                if (oldSubscription.equals(newSubscription)) {
                    ifToDelete = false;
                    break;
                }
            }

            //if one or more cardType subscriptions are removed from new fetched list
            if (ifToDelete) {
                sLogger.debug("Subscription of cardTypeId " + oldSubscription.cardTypeId
                        + " has been deleted on the server. Deleting card and subscription from db.");
                onUnsubscribeOrSubscriptionDeletion(oldSubscription.cardTypeId, true);
            }
        }
    }

    @Override
    public void onUnsubscribeOrSubscriptionDeletion(String cardTypeId, boolean subscriptionDeletedOnServer) {
        // The flag decides only whether the subscription row is removed; card cleanup through
        // ModelHelper runs in both cases.
        if (subscriptionDeletedOnServer) {
            deleteSubscription(cardTypeId);
        }
        ModelHelper.onUnsubscribeOrSubscriptionDeleted(cardTypeId);
    }

}
