/*
 * Firebase Cloud Messaging implementation of BasePushService. Registration and update both fetch
 * the FCM token asynchronously and hand it to the base class's server methods. Unregistering
 * deletes the token on a background thread and removes the server registration without waiting for
 * that deletion. Registration failures are only logged and reset tokenRegistered, whereas update
 * failures are also reported to the caller's listener.
 */
package com.sap.cloud.mobile.foundation.remotenotification

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.Executors

import org.slf4j.LoggerFactory

class FirebasePushService : BasePushService() {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(FirebasePushService::class.java)
    }

    override fun unregisterPushSync(listener: RemoteNotificationClient.CallbackListener) {
        // A throwaway single-thread executor runs the token deletion off the calling thread, and
        // its outcome is only logged.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            FirebaseMessaging.getInstance().deleteToken()
                .addOnSuccessListener { LOGGER.info("PushService token was revoked!") }
                .addOnFailureListener { e -> LOGGER.error("PushService token couldn't be revoked!", e) }
        }
        // shutdown lets the submitted task finish but does not block, so the server unregistration
        // below proceeds without waiting for the token deletion.
        executor.shutdown()
        unregisterFromServer(listener)
    }

    /**
     * No listener is involved here, so a missing token is not reported back; a null token is
     * silently skipped.
     */
    override fun registerTokenToServer() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (null != token) {
                        registerToServer(token)
                    }
                }
                .addOnFailureListener { e ->
                    tokenRegistered = false
                    LOGGER.error("No FCM token, push feature won't work: ${e.message}")
                }
        } catch (e: IllegalStateException) {
            LOGGER.error("Google Service plugin is not added: ", e)
        }
    }

    override fun updateRegistration(
        parameters: RemoteNotificationParameters?,
        listener: RemoteNotificationClient.CallbackListener
    ) {
        try {
            // Parameters are stored before the asynchronous token lookup starts.
            updateRemoteNotificationParameters(parameters)
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (null != token) {
                        // A null token is reported to the listener as an IllegalStateException
                        // rather than being skipped as in registration.
                        updateServerRegistration(token, listener)
                    } else listener.onError(IllegalStateException("No FCM token"))
                }
                .addOnFailureListener { e ->
                    LOGGER.error("No FCM token, push feature won't work: ${e.message}")
                    listener.onError(e)
                }
        } catch (e: IllegalStateException) {
            LOGGER.error("Google Service plugin is not added: ", e)
            listener.onError(e)
        }
    }

    override fun pushProvider(): PushProvider {
        return PushProvider.GOOGLE
    }

    /**
     * Same sequence as unregisterPushSync: background token deletion, then immediate server
     * unregistration.
     */
    fun unregisterPush(listener: RemoteNotificationClient.CallbackListener) {
        // Token deletion may fail during I/O; the result is logged
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            FirebaseMessaging.getInstance().deleteToken()
                .addOnSuccessListener { LOGGER.info("PushService token was revoked!") }
                .addOnFailureListener { e -> LOGGER.error("PushService token couldn't be revoked!", e) }
        }
        executor.shutdown()
        unregisterFromServer(listener)
    }
}
