package com.sap.content2go.model.repositories.activities;

import com.sap.content2go.model.entities.ActivityLog;

/**
 * An interface for ActivityLog database Access. Represents a repository of all posible activities
 * A single activity is represented by {@link ActivityLog}
 */
public interface ActivityLogRepository {

    /**
     * Insert a new activity Log object to the DB
     *
     * @param cardId ID of the card that the activity is related to
     * @param activityType enum of type {@link com.sap.content2go.model.entities.ActivityLog.ActivityType}
     *                     to represent the type of activity
     * @param isPending Represents if the operation is pending.
     * @param activitySuccessful A boolean that represents whether the activity was successful
     * @param serverActionName The name of the server action. Only stored for activities of type
     *                         SERVER_ACTION
     */
    void insertActivity(String cardId, ActivityLog.ActivityType activityType, boolean isPending , boolean activitySuccessful, String serverActionName);

    /**
     * Performs a non-blocking getter of all of the activities in the table.
     * Note that the callback is called on the disk thread.
     */
    void getAllActivities(final ActivityLog.Callback callback);

    /**
     * Performs all of the pending activities and calls the callback when they are done.
     * Note - if there were no pending activities to perform the callback will be called immediately
     * If there were pending activities to perform, the callback will be called after all the
     * operations finished, and (in case one of the activities was a server action)
     * after a full-deck download was done
     * @param callback A callback to call after all the pending activities finished networking
     */
    void doAllPendingActivities(final Runnable callback);

    /**
     * Add a new Observer to the registry
     * Note: observers may be called on the disk thread
     * @param observer {@link Observer} to be registered
     */
    void addObserver(Observer observer);

    /**
     * Remove a specific observer from registry
     * @param observer {@link Observer} to be removed
     */
    void removeObserver(Observer observer);

    /**
     * A simple interface to listen to updates
     */
    interface Observer {
        /**
         * This method is called whenever our DB model had changes.
         */
        void onActivityUpdated();
    }
}
