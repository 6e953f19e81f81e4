/*
 * Holds the values a push notification is built from, fixed at construction; only
 * getNotificationTime computes anything, by turning a stored 0 into the current time.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

/**
 * How a push notification looks: icons, time, auto-cancel, badge icon type and an action.
 */
public class NotificationConfig {

    private final int mSmallIcon;
    private final int mLargeIcon;
    /**
     * 0 stands for the time of the call to getNotificationTime; any other value is returned as
     * stored.
     */
    private final long mNotificationTime;
    private final boolean mAutoCancel;
    private final int mBadgeIconType;
    private final int mActionIcon;
    private final String mActionTitle;

    public NotificationConfig(int smallIcon, int largeIcon, long notificationTime, boolean autoCancel,
                              int badgeIconType, int actionIcon, String actionTitle) {
        mSmallIcon = smallIcon;
        mLargeIcon = largeIcon;
        mNotificationTime = notificationTime;
        mAutoCancel = autoCancel;
        mBadgeIconType = badgeIconType;
        mActionIcon = actionIcon;
        mActionTitle = actionTitle;
    }

    public int getSmallIcon() {
        return mSmallIcon;
    }

    public int getLargeIcon() {
        return mLargeIcon;
    }

    /**
     * @return the time shown, in milliseconds; 0 for the time of posting
     */
    public long getNotificationTime() {
        // The clock is read on every call, so with a stored 0 two calls can return different
        // times; a stored 5000 always returns 5000.
        return mNotificationTime == 0 ? System.currentTimeMillis() : mNotificationTime;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    public int getBadgeIconType() {
        return mBadgeIconType;
    }

    public int getActionIcon() {
        return mActionIcon;
    }

    public String getActionTitle() {
        return mActionTitle;
    }
}
