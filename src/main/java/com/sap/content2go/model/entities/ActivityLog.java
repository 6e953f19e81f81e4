/*
 * Records one activity on a card: its kind, whether it is still pending, whether it succeeded, and
 * a title and subtitle to show. The constructor sets the core fields. The server action name and
 * the update time start empty and are filled later through setters. The nested Callback hands a
 * whole list of entries to a caller once they are loaded.
 */
package com.sap.content2go.model.entities;

import java.util.ArrayList;

public class ActivityLog {

    /**
     * Each log entry carries exactly one of these kinds, fixed at construction since there is no
     * setter.
     */
    public enum ActivityType {
        SERVER_ACTION, CARD_DELETED, RENDERING_FAILED
    }

    /**
     * Receives the loaded entries in a single call instead of one by one.
     */
    public interface Callback {
        void onComplete(ArrayList<ActivityLog> activityLogs);
    }
    private String cardId;
    private ActivityType activityType;
    /**
     * Not set by the main constructor, so it stays null until setServerActionName is called.
     */
    private String serverActionName;
    private boolean isPending;
    private boolean isActivitySuccessful;
    /**
     * Starts at 0 from the main constructor and only changes through setLastUpdated.
     */
    private long lastUpdated;
    private String title, subtitle;

    public ActivityLog(String cardId, ActivityType activityType, boolean isPending, boolean isActivitySuccessful, String title, String subtitle) {
        this.cardId = cardId;
        this.activityType = activityType;
        this.isPending = isPending;
        this.isActivitySuccessful = isActivitySuccessful;
        this.title = title;
        this.subtitle = subtitle;
    }

    /* Copy constructor */
    public ActivityLog(ActivityLog temp) {
        // Every field is a primitive, a String or an enum, so the copy shares no mutable state
        // with temp, and a setter called on either object leaves the other unchanged.
        this.cardId = temp.cardId;
        this.activityType = temp.activityType;
        this.serverActionName = temp.serverActionName;
        this.isPending = temp.isPending;
        this.isActivitySuccessful = temp.isActivitySuccessful;
        this.lastUpdated = temp.lastUpdated;
        this.title = temp.title;
        this.subtitle = temp.subtitle;
    }

    public String getCardId() {
        return cardId;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public String getServerActionName() {
        return serverActionName;
    }

    public void setServerActionName(String serverActionName) {
        this.serverActionName = serverActionName;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public boolean isActivitySuccessful() {
        return isActivitySuccessful;
    }

    public void setActivitySuccessful(boolean activitySuccessful) {
        isActivitySuccessful = activitySuccessful;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
