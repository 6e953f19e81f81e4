package com.sap.cloud.mobile.foundation.remotenotification;

import android.content.Context;

/**
 * This is push notification callback 
 */
public interface PushCallbackListener {
    /**
     * Handle the push callback
     * @param context        The current context (PushNotificationReceiver)
     * @param pushRemoteMessage   The remote message that was delivered to PushNotificationReceiver
     */
    void onReceive(Context context, PushRemoteMessage pushRemoteMessage);
}
