package com.sap.cloud.mobile.foundation.remotenotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * A push message waiting to be shown, with the condition it waits for. The condition is kept in
 * memory only: a job read back from storage waits for the predefined conditions alone.
 */
public class NotificationJob implements Serializable {

    private static final long serialVersionUID = 1L;
    private final boolean mIsForeground;
    private final PushRemoteMessage mPushRemoteMessage;
    private final transient ForegroundPushNotificationReady mForegroundPushNotificationReady;

    public NotificationJob(boolean isForeground, @NonNull PushRemoteMessage pushRemoteMessage,
                           @Nullable ForegroundPushNotificationReady foregroundPushNotificationReady) {
        mIsForeground = isForeground;
        mPushRemoteMessage = pushRemoteMessage;
        mForegroundPushNotificationReady = foregroundPushNotificationReady;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    @NonNull
    public PushRemoteMessage getPushRemoteMessage() {
        return mPushRemoteMessage;
    }

    @Nullable
    public ForegroundPushNotificationReady getForegroundPushNotificationReady() {
        return mForegroundPushNotificationReady;
    }
}
