package com.sap.cloud.mobile.foundation.remotenotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.slf4j.LoggerFactory

/**
 * Told when the user swipes a push notification away: the waiting job is dropped and the server
 * learns that the message was consumed.
 */
class NotificationDismissedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serverId = intent.getStringExtra(BasePushService.NOTIFICATION_ID_FROM_SERVER) ?: return
        logger.debug("Notification {} dismissed", intent.getIntExtra(BasePushService.NOTIFICATION_ID, -1))
        BasePushService.getBasePushService()?.let { service ->
            service.notificationJobs.removeAll { it.pushRemoteMessage.notificationID == serverId }
            service.persistedNotificationJob?.remove(serverId)
            service.updatePushMessageStatus(serverId, PushRemoteMessage.NotificationStatus.CONSUMED)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(NotificationDismissedReceiver::class.java)
    }
}
