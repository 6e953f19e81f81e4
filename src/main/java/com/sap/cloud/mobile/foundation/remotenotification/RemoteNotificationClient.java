package com.sap.cloud.mobile.foundation.remotenotification;

import com.sap.cloud.mobile.foundation.common.ClientProvider;
import com.sap.cloud.mobile.foundation.common.SettingsParameters;
import com.sap.cloud.mobile.foundation.common.SettingsProvider;

import java.net.MalformedURLException;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An invoker of SMP Remote Notifications application capabilities
 * <p>
 * <b>Notes:</b><br>
 * <ul>
 * <li> client callers are required to handle authentication challenges (e.g., by using an
 *      Authenticator, or through pre-invocation challenge handling).<br>
 *      This client uses the OkHttp implementation, so by using the same client instance
 *      all authentication challenge flows will be complied with.
 * </ul>
 *
 * @see PushRemoteMessage
 *
 */
public class RemoteNotificationClient {

    private final Logger loggerInstance = LoggerFactory.getLogger(RemoteNotificationClient.class);

    /**
     * The delegate performing the remote notification operations
     */
    private final RemoteNotificationDelegate remoteNotificationDelegate;

    /**
     * Constructor with client of explicit type for push provider to be used when it is different than **Google**.
     *
     * @param client  The client to use for remote service invocations
     * @param parameters  The application parameters used by this client
     * @param pushProvider the PushProvider (`BasePushService.PushProvider.BAIDU` selects Baidu, any other value the default)
     * @throws MalformedURLException in case the endpoint URL is wrong
     * @throws IllegalArgumentException in case of invalid parameters
     */
    public RemoteNotificationClient(OkHttpClient client,
                                    SettingsParameters parameters,
                                    BasePushService.PushProvider pushProvider) throws MalformedURLException {
        // Only BAIDU uses the three-argument delegate constructor. Any other value, null included,
        // gets the default one.
        try {
            if (BasePushService.PushProvider.BAIDU == pushProvider) {
                remoteNotificationDelegate = new RemoteNotificationDelegate(client, parameters, pushProvider);
            } else {
                remoteNotificationDelegate = new RemoteNotificationDelegate(client, parameters);
            }
        } catch (IllegalArgumentException e) {
            // Logged and rethrown unchanged, so callers see the original IllegalArgumentException.
            // A MalformedURLException passes through without logging.
            loggerInstance.error("SettingsParameters not correct");
            throw e;
        }
    }

    /**
     * Constructor.
     *
     * @param client  The client to use for remote service invocations
     * @param parameters  The application parameters used by this client
     * @throws MalformedURLException in case the endpoint URL is wrong
     * @throws IllegalArgumentException in case of invalid parameters
     */
    public RemoteNotificationClient(OkHttpClient client, SettingsParameters parameters) throws MalformedURLException {
        try {
            remoteNotificationDelegate = new RemoteNotificationDelegate(client, parameters);
        } catch (IllegalArgumentException e) {
            loggerInstance.error("SettingsParameters not correct");
            throw e;
        }
    }

    /**
     * Constructor based on the default client and settings parameters.
     *
     * @throws MalformedURLException in case the endpoint URL is wrong
     */
    public RemoteNotificationClient() throws MalformedURLException{
        // Takes the client and settings from ClientProvider and SettingsProvider at the time of
        // construction.
        this(ClientProvider.get(), SettingsProvider.get());
    }

    /**
     * Callback listener for asynchronous notification processing
     */
    public interface CallbackListener {
        /**
         * The operation completed successfully, but might be an asynchronous operation.
         */
        void onSuccess();

        /**
         * The operation fails for this cause.
         *
         * @param t The throwable indicating the cause of failure
         */
        void onError(final Throwable t);
    }

    /**
     * Register or re-register device token and parameters with SMP.
     *
     * @param token the device token
     * @param parameters  The application parameters used by this client
     * @param callback  The callback to notify on completion
     */
    public void registerDeviceToken(String token, RemoteNotificationParameters parameters, CallbackListener callback) {
        if (remoteNotificationDelegate == null) {
            loggerInstance.error("RemoteNotificationClient init failed");
            return;
        }

        // A null parameter object means defaults: device type "Android" and every other field
        // null.
        if (parameters == null) {
            parameters = new RemoteNotificationParameters();
        }
       // Proceed with device token registration with SMP
       remoteNotificationDelegate.registerDeviceToken(token, parameters, callback);
    }

    /**
     * Asynchronously unregister the device token from SMP using the stored credentials
     *
     * @param callback The callback handler for async call
     */
    public void unregisterDeviceToken(CallbackListener callback) {
        if (remoteNotificationDelegate == null) {
            loggerInstance.error("RemoteNotificationClient init failed");
            callback.onError(new Exception("RemoteNotificationClient init failed"));
            return ;
        }
        remoteNotificationDelegate.unregisterDeviceToken(callback);
    }

    /**
     * Synchronously unregister the device token from SMP using the stored credentials
     *
     * @param callback The callback handler to report success or error
     */
    public void unregisterDeviceTokenSync(CallbackListener callback) {
        if (remoteNotificationDelegate == null) {
            loggerInstance.error("RemoteNotificationClient init failed");
            callback.onError(new Exception("RemoteNotificationClient init failed"));
            return ;
        }
        remoteNotificationDelegate.unregisterDeviceTokenSync(callback);
    }

    /**
     * Send update notification status for specified notification to SMP to indicate that notification
     * message was CONSUMED, RECEIVED or STASHED on device.
     *
     * @param notificationId The notificationId for which update notification call is sent. Notification is received from {@link PushCallbackListener#onReceive(android.content.Context, PushRemoteMessage)}
     * @param notificationStatus The notification status CONSUMED, RECEIVED or STASHED on device.
     * @param callback  The callback handler to report success or error
     */
    public void updateNotificationStatus(final String notificationId, final String notificationStatus, CallbackListener callback) {
        if (remoteNotificationDelegate == null) {
            loggerInstance.error("RemoteNotificationClient init failed");
            return ;
        }
        // notificationStatus is passed on as a string. For example,
        // NotificationStatus.CONSUMED.name() gives "CONSUMED", one of the values the doc names.
        remoteNotificationDelegate.updateNotificationStatus(notificationId, notificationStatus, callback);
    }
}
