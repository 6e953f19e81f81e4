package com.sap.content2go.model.daos;

import com.sap.content2go.model.entities.ActivityLog;

import java.util.List;

/**
 * Stores the activity log. A row is identified by its card id and activity type together.
 */
public interface ActivityLogDao {

    void insertActivity(ActivityLog activity);

    void updateActivity(ActivityLog activity);

    /**
     * Returns every activity, the most recently updated first.
     */
    List<ActivityLog> getAllActivities();

    List<ActivityLog> getPendingActivities();

    /**
     * Returns null when the card has no activity of this type.
     */
    ActivityLog getActivity(String cardId, ActivityLog.ActivityType activityType);
}
