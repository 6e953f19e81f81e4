package com.sap.cloud.mobile.foundation.remotenotification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationStates
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * SAPFirebaseMessagingService extends the Google FirebaseMessagingService, inherits all methods,
 * and provides the override methods for processing Firebase Cloud Messaging (FCM) push messages and notifications.
 *
 * You can obtain the payload with getData() method and get the Notification object with getNotification(),
 * to get the notification title and body.
 */
public class SAPFirebaseMessagingService : FirebaseMessagingService() {

    public companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(SAPFirebaseMessagingService::class.java)
    }

    /**
     * Provides the override method handling for push message using Firebase messaging service.
     *
     * This method processes the received message and passes it on for notification handling.
     *
     * If the notification is a badge notification, the badge number will be parsed from the data portion of the payload,
     * where the key is "badge".
     *
     * @param remoteMessage Object representing a message received from Firebase Cloud Messaging.
     */
    public override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val pushMessage = PushRemoteMessage()
        LOGGER.debug("From: " + remoteMessage.from)
        // Check if message contains a notification ID.
        val notificationID: String? = remoteMessage.data["mobileservices.notificationId"]

        //Handle the Badge Count
        val strBadge: String? = remoteMessage.data["badge"]
        // A "badge" key holding a valid integer is what marks the message as a badge message; otherwise the
        // badge fields keep their defaults.
        val badge: Int? = strBadge?.toIntOrNull()
        if (badge != null) {
            pushMessage.setIsBadgeMessage(true)
            pushMessage.badge = badge
        }
        pushMessage.notificationID = notificationID

        // The payload is copied into its own HashMap, so the map handed on can change without
        // touching the RemoteMessage's data.
        val data: HashMap<String, String> = HashMap()
        for ((key, value) in remoteMessage.data) {
            data[key] = value
        }

        pushMessage.data = data
        val notification = remoteMessage.notification
        if (notification != null) {
            // A null notification title never overwrites the title; the data "title" key below can
            // still fill it.
            if (null != notification.title) {
                pushMessage.title = notification.title
            }
            pushMessage.alert = notification.body
        }

        //Change the message status
        if (notificationID != null && notificationID.isNotEmpty()) {
            val pushService = BasePushService.getBasePushService()
            pushService?.updatePushMessageStatus(notificationID, PushRemoteMessage.NotificationStatus.RECEIVED)
        }

        // Get title from data
        if (pushMessage.title == null) {
            pushMessage.title = remoteMessage.data["title"]
        }

        // Get alert from data
        if (pushMessage.alert == null) {
            pushMessage.alert = remoteMessage.data["alert"]
        }
        PushUtil.handleNotification(pushMessage, this)
    }

    /**
     * Handle the updated registration token.
     *
     * Register or update the registration token for push service.
     */
    override fun onNewToken(token: String) {
        LOGGER.debug("PushService token:$token")
        //register Token to server
        if (token.isNotEmpty() && ApplicationStates.authenticated) {
            // The nullable cast lets a missing service yield null, which skips registration.
            val pushService = SDKInitializer.getService(FirebasePushService::class) as FirebasePushService?
            pushService?.registerTokenToServer()
        }
    }
}
