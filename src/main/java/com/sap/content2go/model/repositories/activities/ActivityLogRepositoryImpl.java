/*
 * Records card activities (server actions, network card deletions and rendering failures) as rows
 * in the activity-log table, and replays the pending ones. Rows are created by insertActivity,
 * which is called from the actions-repository observer callbacks and from the card-network-delete
 * observer installed in the constructor. Later success and failure callbacks look up the row by
 * card ID and type on the disk thread and rewrite it through updateActivity. Each rewrite
 * re-checks the pending rows; once none remain, a full-deck download starts if a server action was
 * replayed, and the callback given to doAllPendingActivities runs after that download's completion
 * broadcast.
 */
package com.sap.content2go.model.repositories.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.content2go.CardNetworkDeleteObserver;
import com.sap.content2go.app.AppExecutors;
import com.sap.content2go.model.AppDatabase;
import com.sap.content2go.model.ModelHelper;
import com.sap.content2go.model.NetworkingHelper;
import com.sap.content2go.model.daos.ActivityLogDao;
import com.sap.content2go.model.entities.ActivityLog;
import com.sap.content2go.model.json.CardAttributesJson;
import com.sap.content2go.model.json.CardManifest;
import com.sap.content2go.model.json.JsonUtils;
import com.sap.content2go.model.json.ResourceIdentifier;
import com.sap.content2go.model.repositories.actions.ActionsRepository;
import com.sap.content2go.model.repositories.subscriptions.SubscriptionsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityLogRepositoryImpl implements ActivityLogRepository,
                                            ActionsRepository.Observer {

    /////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// General Members ///////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    private ActivityLogDao mDao;
    /**
     * A copy-on-write set lets observers be added or removed while insertActivity and
     * updateActivity iterate it, from the calling thread and from the disk thread; adding the same
     * observer twice keeps one entry.
     */
    private Set<ActivityLogRepository.Observer> mObservers = new CopyOnWriteArraySet<>();
    private ActionsRepository mActionsRepo;
    private SubscriptionsRepository mSubscriptionsRepo;

    /**
     * Constructing the repository wires it in: it registers as an actions-repository observer and
     * hands ModelHelper a delete observer. The receiver is only built here; it is registered when
     * a full-deck download begins.
     */
    public ActivityLogRepositoryImpl(Context context,
                                     ActionsRepository actionsRepo,
                                     SubscriptionsRepository subscriptionsRepo) {
        AppDatabase db = AppDatabase.getDatabase(context);
        mDao =  db.activityLogModel();
        mActionsRepo = actionsRepo;
        mSubscriptionsRepo = subscriptionsRepo;
        // Register to actionsRepo updates
        actionsRepo.addObserver(this);
        // Log card deletions that are made over the network
        ModelHelper.setCardNetworkDeleteObserver(new CardNetworkDeleteObserver() {
            @Override
            public void onNetworkDeleteStarting(String cardId) {
                // A network delete starts as pending and not successful, so a retryable failure
                // keeps it pending and doAllPendingActivities will replay it.
                insertActivity(cardId, ActivityLog.ActivityType.CARD_DELETED, true, false, null);
            }

            @Override
            public void onDeleteRequestSuccess(String cardId) {
                onActivitySuccess(cardId, ActivityLog.ActivityType.CARD_DELETED);
            }

            @Override
            public void onDeleteRequestFailure(String cardId, boolean shouldRetry) {
                // shouldRetry decides whether the row stays pending for a later replay or is
                // closed as failed.
                onActivityFailure(cardId, ActivityLog.ActivityType.CARD_DELETED, shouldRetry);
            }
        });

        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The receiver passes every broadcast it gets to onDownloadComplete, which filters by
        // download type.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onDownloadComplete(intent);
            }
        };
    }

    /**
     * The row is built on the calling thread and written on the disk thread. Rendering failures
     * store the card's resource paths, separated by blank lines, instead of a title. Any other
     * type takes the first "title" attribute, and the title stays null when the card has none.
     */
    @Override
    public void insertActivity(final String cardId, final ActivityLog.ActivityType type,
                               final boolean isPending, final boolean activitySuccessful, final String serverActionName) {
        String cardOrEntryTitle = null;
        String minPathsStr = null;
        boolean isRenderingError = ActivityLog.ActivityType.RENDERING_FAILED.equals(type);
        if (isRenderingError) {
            List<ResourceIdentifier> resources = JsonUtils.getResourceIdentifiers(cardId);
            StringBuilder builder = new StringBuilder();
            for (ResourceIdentifier resource : resources) {
                builder.append(resource.path).append("\n\n");
            }
            // With no resources the builder is empty and the guard skips deleteCharAt, which would
            // throw on an empty builder; minPathsStr then becomes an empty string rather than
            // null. With paths "a" and "b" the builder holds "a\n\nb\n\n" and ends as "a\n\nb\n".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length()-1); // remove trailing newline
            }
            minPathsStr = builder.toString();
        } else {
            List<String> cardTitles = CardAttributesJson.getAttributesList(cardId, "title");
            if (!cardTitles.isEmpty()) {
                cardOrEntryTitle = cardTitles.get(0);
            }
        }

        final ActivityLog activity = new ActivityLog(cardId, type, isPending, activitySuccessful, cardOrEntryTitle, minPathsStr);
        activity.setLastUpdated(System.currentTimeMillis());

        // serverActionName is dropped for every other type.
        if (type.equals(ActivityLog.ActivityType.SERVER_ACTION)) {
            activity.setServerActionName(serverActionName);
        }

        final boolean finalIsRenderingError = isRenderingError;
        AppExecutors.doOnDiskThread(() -> {
            mDao.insertActivity(activity);
            if (finalIsRenderingError) {
                // The title comes from the subscription of the card type, so the row is updated once it is known
                CardManifest cm = JsonUtils.getCardManifest(cardId);
                if (cm != null) {
                    // The subscription lookup answers later. Its callback writes the title with
                    // mDao.updateActivity directly, so observers are not notified and the pending
                    // check in updateActivity does not run for this change.
                    mSubscriptionsRepo.getSubscription(cm.type, subscription -> {
                        if (subscription != null) {
                            sLogger.debug("Got subscription title for card that failed to render. Card ID: {}", cardId);
                            activity.setTitle(subscription.cardTypeName);
                            mDao.updateActivity(activity);
                        } else {
                            sLogger.warn("Failed to get subscription title for card that failed to render. Card ID: {}", cardId);
                        }
                    });
                } else {
                    sLogger.error("Failed to get card manifest for card ID {} while updating activity-log table", cardId);
                }

            }
        });

        // note - the observers are called without waiting for the insert
        // on the disk thread
        for (ActivityLogRepository.Observer observer : mObservers) {
          observer.onActivityUpdated();
        }
    }

    @Override
    public void getAllActivities(final ActivityLog.Callback callback) {

        AppExecutors.doOnDiskThread(() -> {
            // The callback receives a new ArrayList built from the DAO result.
            final ArrayList<ActivityLog> activities = new ArrayList<>(mDao.getAllActivities());
            callback.onComplete(activities);
        });
    }

    @Override
    public void doAllPendingActivities(final Runnable callback) {
        AppExecutors.doOnDiskThread(() -> {
            List<ActivityLog> pendingActivities = new ArrayList<>(mDao.getPendingActivities());
            // With nothing pending, the callback runs at once on the disk thread and no download
            // is made.
            if (pendingActivities.isEmpty()) {
                sLogger.debug("No pending activities to perform");
                if (callback != null) {
                    callback.run();
                }

                return;
            }

            // The callback is held in one field, so a second call made before completion replaces
            // the first callback, and only the latest one runs.
            mOnAllPendingActionsComplete = callback;

            int size = pendingActivities.size();
            sLogger.debug("Performing {} pending activities...", size);
            for (ActivityLog activity : pendingActivities) {
                String cardId = activity.getCardId();
                ActivityLog.ActivityType type = activity.getActivityType();
                boolean isServerAction = type.equals(ActivityLog.ActivityType.SERVER_ACTION);
                // The flag only ever turns on here; one pending server action among many is enough
                // to force the full-deck download. It is reset only in
                // onAllPendingActivitiesComplete.
                mDownloadWhenPendingActionsComplete = mDownloadWhenPendingActionsComplete || isServerAction;
                // Only server actions and card deletions are replayed; pending rows of other types
                // are left untouched. The outcomes come back through the action and delete
                // observer callbacks, which end in updateActivity.
                if (isServerAction) {
                    mActionsRepo.performServerAction(cardId);
                } else if (type.equals(ActivityLog.ActivityType.CARD_DELETED)) {
                    ModelHelper.deleteCard(cardId, true, null, null);
                }
            }
        });
    }

    @Override
    public void addObserver(ActivityLogRepository.Observer observer) {
        mObservers.add(observer);
    }

    @Override
    public void removeObserver(ActivityLogRepository.Observer observer) {
        mObservers.remove(observer);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Action Repo Observer //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSendingServerAction(final String cardId, String serverActionName) {
        // Sending a server action logs a pending, unsuccessful row, which
        // onActionPerformedSuccessfully or onActionPerformedFailed later rewrites.
        insertActivity(cardId, ActivityLog.ActivityType.SERVER_ACTION,true, false, serverActionName);
    }

    @Override
    public void onActionRendered(String cardId) {
        // NO OP
    }

    @Override
    public void onActionPerformedSuccessfully(final String cardId) {
        onActivitySuccess(cardId, ActivityLog.ActivityType.SERVER_ACTION);
    }

    @Override
    public void onActionPerformedFailed(final String cardId, ActionsRepository.ActionFailedReason reason) {
        boolean shouldRetry;
        // Only NO_CONNECTION keeps the row pending for a retry. Any other reason, for example a
        // server-side failure, closes the row as unsuccessful.
        if (reason == ActionsRepository.ActionFailedReason.NO_CONNECTION) {
            shouldRetry = true;
        } else {
            shouldRetry = false;
        }
        onActivityFailure(cardId, ActivityLog.ActivityType.SERVER_ACTION, shouldRetry);
    }

    private void onActivitySuccess(final String cardId, final ActivityLog.ActivityType activityType) {
        AppExecutors.doOnDiskThread(() -> {
            // This relies on a row for this card and type having been inserted by insertActivity
            // when the activity started.
            ActivityLog activity = mDao.getActivity(cardId, activityType);
            activity.setActivitySuccessful(true);
            activity.setPending(false);
            updateActivity(activity);

        });
    }

    private void onActivityFailure(final String cardId, final ActivityLog.ActivityType activityType, boolean shouldRetry) {
        AppExecutors.doOnDiskThread(() -> {
            ActivityLog activity = mDao.getActivity(cardId, activityType);
            // A retry sets pending back to true and leaves the success flag as it was (false from
            // the insert), so the row is picked up again by doAllPendingActivities.
            if (shouldRetry) {
                activity.setPending(true);
            } else {
                activity.setActivitySuccessful(false);
                activity.setPending(false);
            }
            updateActivity(activity);
        });
    }

    /**
     * This runs on the disk thread, called from onActivitySuccess and onActivityFailure. It stamps
     * the time, writes the row, notifies observers, and then checks whether anything is still
     * pending. Completion therefore fires on the update that clears the last pending row, even
     * when doAllPendingActivities was never called. In that case no callback is stored and no
     * download is requested.
     */
    private void updateActivity(final ActivityLog activity) {
        activity.setLastUpdated(System.currentTimeMillis());
        mDao.updateActivity(activity);

        for (ActivityLogRepository.Observer observer : mObservers) {
            observer.onActivityUpdated();
        }

        List<ActivityLog> pendingActivities = mDao.getPendingActivities();
        if (pendingActivities.isEmpty()) {
            onAllPendingActivitiesComplete();
        }
    }

    //
    // All-actions-complete handlers - starts here
    //
    // Note: All of these (private) methods and members fields are used to solve a
    // general behavior goal: Once all pending activities are done, a single
    // download-all-cards is made if a server action was pending, and then the
    // callback set in doAllPendingActivities is called.

    private Runnable mOnAllPendingActionsComplete = null;
    private BroadcastReceiver mReceiver;
    private boolean mDownloadWhenPendingActionsComplete = false;
    private LocalBroadcastManager mBroadcastManager;

    private void onAllPendingActivitiesComplete() {
        // The download flag is cleared before downloading, so a later completion without newly
        // replayed server actions notifies directly.
        if (mDownloadWhenPendingActionsComplete) {
            sLogger.info("All pending actions complete. Making full-deck download...");
            mDownloadWhenPendingActionsComplete = false;
            IntentFilter intentFilter = new IntentFilter("ACTION_ZIP_DOWNLOAD_COMPLETE");
            // The receiver is registered before the download starts, so the completion broadcast
            // cannot arrive before anyone listens for it.
            mBroadcastManager.registerReceiver(mReceiver, intentFilter);
            NetworkingHelper.downloadCards();
        } else {
            notifyAllPendingActivitiesComplete();
        }
    }

    private void onDownloadComplete(Intent intent) {
        // Only the all-cards download's completion removes the receiver and releases the callback;
        // any other download type leaves both waiting for it.
        if ("EXTRA_ZIP_DOWNLOAD_ALL_CARDS".equals(intent.getStringExtra("EXTRA_ZIP_DOWNLOAD_TYPE"))) {
            mBroadcastManager.unregisterReceiver(mReceiver); // No need for receiver anymore.
            notifyAllPendingActivitiesComplete();
        }
    }

    private void notifyAllPendingActivitiesComplete() {
        sLogger.debug("Done all pending activities");
        // The stored callback runs once and is then cleared, so a later completion with no new
        // doAllPendingActivities call runs nothing.
        if (mOnAllPendingActionsComplete != null) {
            mOnAllPendingActionsComplete.run();
            mOnAllPendingActionsComplete = null;
        }
    }

    //
    // All-actions-complete handlers - ends here
    //

    private static final Logger sLogger = LoggerFactory.getLogger(ActivityLogRepositoryImpl.class);

}
