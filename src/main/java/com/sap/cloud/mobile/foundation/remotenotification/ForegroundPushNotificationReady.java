package com.sap.cloud.mobile.foundation.remotenotification;

import java.io.Serializable;

/**
 * A condition that must hold before a push message is shown to the application; it travels with
 * the notification's intent, so it is serializable.
 */
public interface ForegroundPushNotificationReady extends Serializable {

    /**
     * @return whether the message may be shown now
     */
    boolean onConditionReady();
}
