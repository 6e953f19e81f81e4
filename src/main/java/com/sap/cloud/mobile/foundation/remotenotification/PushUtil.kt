package com.sap.cloud.mobile.foundation.remotenotification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler
import org.slf4j.LoggerFactory

/**
 * Hands push messages to the registered push service: arriving messages to its interceptors and
 * the system bar, tapped notifications to the application's callback.
 */
internal object PushUtil {
    private val logger = LoggerFactory.getLogger(PushUtil::class.java)

    /**
     * A message arrived: in the foreground it goes through the foreground interceptor, in the
     * background through the background interceptor, or straight to the system bar when there is
     * none.
     */
    @JvmStatic
    fun handleNotification(message: PushRemoteMessage, context: Context) {
        val service = BasePushService.getBasePushService() ?: run {
            logger.warn("No push service is registered; message dropped")
            return
        }
        // The server ID decides the Android ID, so a message sent again replaces its notification.
        message.getNotificationID()?.let { message.setAndroidNotificationID(it.hashCode() and Int.MAX_VALUE) }
        Handler(Looper.getMainLooper()).post {
            val event = BasePushService.PushNotificationEvent(service)
            val foreground = AppLifecycleCallbackHandler.getInstance().isInForeground
            event.setFromBackground(!foreground)
            val background = service.backgroundNotificationInterceptor
            if (!foreground && background != null) {
                event.pushRemoteMessage = message
                background.onBackgroundNotificationMessageReceived(event)
            } else {
                event.displayNotification(message)
            }
        }
    }

    /**
     * A notification was tapped: the server learns the message is consumed, and the message is
     * handed to the application once its conditions hold (now, or when an activity resumes).
     */
    @JvmStatic
    fun processIntent(activity: Activity, intent: Intent) {
        val service = BasePushService.getBasePushService() ?: return
        val id = intent.getStringExtra(BasePushService.NOTIFICATION_ID_FROM_SERVER) ?: return
        val message = PushRemoteMessage().apply {
            setNotificationID(id)
            setTitle(intent.getStringExtra(BasePushService.NOTIFICATION_TITLE_FROM_SERVER))
            setAlert(intent.getStringExtra(BasePushService.NOTIFICATION_ALERT_FROM_SERVER))
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            setData(intent.getSerializableExtra(BasePushService.NOTIFICATION_DATA_FROM_SERVER) as HashMap<String, String>?)
        }
        @Suppress("DEPRECATION")
        val condition = intent.getSerializableExtra(BasePushService.NOTIFICATION_CONDITION) as ForegroundPushNotificationReady?
        service.updatePushMessageStatus(id, PushRemoteMessage.NotificationStatus.CONSUMED)
        service.storeNotificationMessage(false, message, condition)
        if ((condition?.onConditionReady() ?: true) && service.checkPredefinedCondition()) {
            service.showExistingNotificationWhenAppForeground(message)
        }
        logger.debug("Notification {} opened from {}", id, activity.javaClass.simpleName)
    }
}
