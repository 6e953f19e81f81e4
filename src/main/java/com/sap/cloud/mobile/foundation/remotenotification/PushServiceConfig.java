/*
 * Pairs the channel settings with the notification appearance settings so both travel as one
 * value.
 */
package com.sap.cloud.mobile.foundation.remotenotification;

/**
 * The channel and the look of push notifications.
 */
public class PushServiceConfig {

    private final NotificationChannelConfig mNotificationChannel;
    private final NotificationConfig mNotificationConfig;

    public PushServiceConfig(NotificationChannelConfig notificationChannel, NotificationConfig notificationConfig) {
        // Neither argument is checked, so either getter may return null.
        mNotificationChannel = notificationChannel;
        mNotificationConfig = notificationConfig;
    }

    public NotificationChannelConfig getNotificationChannel() {
        return mNotificationChannel;
    }

    public NotificationConfig getNotificationConfig() {
        return mNotificationConfig;
    }
}
