package com.sap.cloud.mobile.foundation.remotenotification

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.sap.cloud.mobile.foundation.R
import com.sap.cloud.mobile.foundation.authentication.AppLifecycleCallbackHandler
import com.sap.cloud.mobile.foundation.authentication.BasicAuthActivity
import com.sap.cloud.mobile.foundation.authentication.ChooseCertificateActivity
import com.sap.cloud.mobile.foundation.authentication.OAuth2AuthorizationActivity
import com.sap.cloud.mobile.foundation.authentication.OAuth2RedirectActivity
import com.sap.cloud.mobile.foundation.authentication.OtpResponseActivity
import com.sap.cloud.mobile.foundation.authentication.WebViewActivity
import com.sap.cloud.mobile.foundation.cache.SecureStoreCache
import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.EncryptionUtil
import com.sap.cloud.mobile.foundation.common.SettingsParameters
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.mobileservices.ApplicationState
import com.sap.cloud.mobile.foundation.mobileservices.MobileService
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.jvm.JvmStatic
import org.slf4j.LoggerFactory

/**
 * Subclasses supply pushProvider and may override the hooks registerTokenToServer,
 * unregisterPushSync and updateRegistration, which are empty here; the static helpers find the
 * live instance through SDKInitializer.
 */
abstract class BasePushService : MobileService() {
    /**
     * Every static helper here resolves the service with getBasePushService and does nothing when
     * that returns null.
     */
    companion object {

            /**
             * Channel id of the default channel built in initDefaultPushConfig;
             * initNotificationBuilder reads the channel id back from the config, so the builder
             * targets this channel unless a custom config is set.
             */
            const protected val PUSH_CHANNEL_ID = "sap_btp_android_sdk_foundation_push_channel"
        const protected val PUSH_CHANNEL_DESCRIPTION = "notification channel for push messages"
        /**
         * Name of the private SharedPreferences file whose REMOTE_CLIENT_PARAMETERS entry holds
         * the parameters as JSON.
         */
        const protected val KEY_PUSH_PARAMETERS_PREFERENCE = "key.push.parameters.preference"
        const protected val REMOTE_CLIENT_PARAMETERS = "remoteClientParameters"
        /**
         * Extra key for the Android notification id in the intent built by
         * createOnDismissedIntent.
         */
        const val NOTIFICATION_ID = "push_notification_id"

            /**
             * This key and the three below name the extras that showNotificationOnSystemBar puts
             * on the trampoline intent, so whatever reads that intent must use the same constants.
             */
            const val NOTIFICATION_DATA_FROM_SERVER = "push_notification_data"

            const val NOTIFICATION_TITLE_FROM_SERVER = "Alert"

            const val NOTIFICATION_ALERT_FROM_SERVER = "Title"

            const val NOTIFICATION_CONDITION = "push_notification_condition"

            /**
             * Shared by the tap intent and the dismiss intent to carry the server-side
             * notification id.
             */
            const val NOTIFICATION_ID_FROM_SERVER = "mobileservices.notificationId"

            /**
             * File name of the SecureStoreCache that holds NotificationJob entries in persisted
             * mode.
             */
            const val PERSISTED_STORE_FILE_NAME = "sap_android_sdk_notification_store"
        /**
         * Default pattern passed to the default channel config; under Android's convention the
         * entries alternate off and on durations in milliseconds.
         */
        protected val vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

        protected var notificationIdStart = 100

        internal val LOGGER = LoggerFactory.getLogger(BasePushService::class.java)



        /**
         * Lives in the companion, so it is shared by all instances and survives reset;
         * initRemoteNotificationParameters loads it from preferences and it is sent with every
         * token registration.
         */
        private var remoteNotificationParameters: RemoteNotificationParameters? = null


        @JvmStatic
        internal fun getBasePushService(): BasePushService? {
            // The nullable cast lets the deprecated helpers below skip their call when no such
            // service is registered.
            return SDKInitializer.getService(BasePushService::class) as BasePushService?
        }









        /**
         * Each deprecated helper forwards to the matching instance method and silently does
         * nothing without a registered service.
         */
        @Deprecated("Deprecated since 5.1", ReplaceWith("unregisterFromServer"))
        @JvmStatic
        fun removeRegistrationFromServer(listener: RemoteNotificationClient.CallbackListener) {
            getBasePushService()?.unregisterFromServer(listener)
        }





        @Deprecated("Deprecated since 5.1", ReplaceWith("registerToServer"))
        @JvmStatic
        fun sendRegistrationToServer(token: String) {
            // Calls registerToServer without a callback, so the caller learns nothing of the
            // outcome beyond the log.
            getBasePushService()?.registerToServer(token)
        }





        @Deprecated("Deprecated since 5.1", ReplaceWith("updateServerRegistration"))
        @JvmStatic
        fun updateRegistrationToServer(token: String, listener: RemoteNotificationClient.CallbackListener) {
            getBasePushService()?.updateServerRegistration(token, listener)
        }





        @Deprecated("Deprecated since 5.1", ReplaceWith("updatePushMessageStatus"))
        @JvmStatic
        fun setPushMessageStatus(notificationId: String, status: PushRemoteMessage.NotificationStatus) {
            getBasePushService()?.updatePushMessageStatus(notificationId, status)
        }
    }

    /**
     * With this null, processPushMessage returns early and showNotification neither delivers nor
     * removes a job, so stashed jobs stay stashed.
     */
    var callbackListener: PushCallbackListener? = null
    var isEnableAutoMessageHandling = false
    /**
     * When true, a message whose isBadgeMessage is true gets its badge number, the badge channel
     * and the shared id -1 in showNotificationOnSystemBar.
     */
    var isEnableBadgeMessage = false
    var badgeServiceChannel: NotificationChannel? = null
    /**
     * In-memory stash used only when isPersistedNotification is false; iterators of a
     * CopyOnWriteArrayList walk a snapshot, so showNotification can remove jobs while
     * handleNotification iterates.
     */
    internal val notificationJobs = CopyOnWriteArrayList<NotificationJob>()

            /**
             * When null, processPushMessage marks every event handled without routing it anywhere.
             */
            var foregroundNotificationInterceptor: ForegroundNotificationInterceptor? = null

            var backgroundNotificationInterceptor: BackgroundNotificationInterceptor? = null

            /**
             * Switching the mode cancels all posted notifications, but only once initPush has
             * succeeded, and it empties the persisted store if one was created; the in-memory
             * notificationJobs list is left as it is.
             */
            fun setPersistedNotification(isPersistedNotify: Boolean) {
        this.isPersistedNotification = isPersistedNotify

        if (this.isInitialized) notificationManager?.cancelAll()

        persistedNotificationJob?.removeAll()
    }

    /**
     * Created lazily by initPersistedNotification and null until then (or after a failed first
     * open), in which case every ?. call on it is skipped.
     */
    internal var persistedNotificationJob: SecureStoreCache<NotificationJob>? = null
    internal var isPersistedNotification = false

    /**
     * Every entry must return true in checkPredefinedCondition before any stashed job is shown; it
     * starts with the single condition added in the init block.
     */
    private val pushNotificationConditions = mutableListOf<ForegroundPushNotificationReady>()
    /**
     * Becomes true only after a RemoteNotificationClient is created; it stops initPush from
     * running twice and decides whether reset does anything.
     */
    private var isInitialized = false
    private var currentNotificationIDFromSystemBar: String? = null
    protected var remoteNotificationClient: RemoteNotificationClient? = null
    /**
     * True only after the server confirms a registration; onStateChange clears it on each policy
     * retrieval so that registerToServer will register again.
     */
    protected var tokenRegistered = false

    /**
     * Rebuilt by initNotificationBuilder before every system-bar post, so settings from the
     * previous message do not carry over.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set only on API 26 and above; initNotificationBuilder reads its vibration pattern, which is
     * therefore null on older devices.
     */
    private var notificationChannel: NotificationChannel? = null

    private var notificationManager: NotificationManagerCompat? = null

    private var pushServiceConfig: PushServiceConfig? = null

    private var sharedPreferences: SharedPreferences? = null

    /**
     * The provider returned by pushProvider() is passed to the RemoteNotificationClient
     * constructor in initPush.
     */
    enum class PushProvider(var type: Int) { GOOGLE(1), BAIDU(2) }

    var pushProvider = PushProvider.GOOGLE

    /**
     * Registering the built-in condition at construction makes it apply before any condition the
     * app adds later.
     */
    init {
        addPredefinedConditions()
    }

    interface BackgroundNotificationInterceptor {
        fun onBackgroundNotificationMessageReceived(pushNotificationEvent: PushNotificationEvent)
    }

    /**
     * processPushMessage calls it only when the app is in the foreground and the event has no
     * condition; the event is then marked as shown, so no system-bar notification follows.
     */
    interface ForegroundNotificationInterceptor {
        fun onForegroundNotificationMessageReceived(pushNotificationEvent: PushNotificationEvent)
    }

    private fun addPredefinedConditions() {
        // Notifications are held back while no activity is shown or an onboarding/authentication screen is in front.
        pushNotificationConditions.add(object : ForegroundPushNotificationReady {
            override fun onConditionReady(): Boolean {
                // Names are compared exactly against javaClass.name, so a subclass of one of these
                // activities does not match; the flow activity is named by string, together with
                // its Companion class name.
                val conditionalPushIgnoredActivities = listOf<String>("com.sap.cloud.mobile.flowv2.core.FlowActivity", "com.sap.cloud.mobile.flowv2.core.FlowActivity\$Companion", WebViewActivity::class.java.name, BasicAuthActivity::class.java.name, OAuth2RedirectActivity::class.java.name, OtpResponseActivity::class.java.name, OAuth2AuthorizationActivity::class.java.name, ChooseCertificateActivity::class.java.name, NotificationTrampolineActivity::class.java.name)
                val currentActivity = AppLifecycleCallbackHandler.getInstance().activity
                // A null current activity also counts as not ready, so jobs stay stashed until
                // some activity is tracked.
                return currentActivity != null && !conditionalPushIgnoredActivities.contains(currentActivity.javaClass.name)
            }
        })
    }

    /**
     * notificationManager and sharedPreferences must be set before
     * initRemoteNotificationParameters, which otherwise just keeps the given value; it passes the
     * companion's current value, so that value is stored when preferences hold none.
     */
    override fun init(application: Application, apiKey: String?) {
        this.application = application

        notificationManager = NotificationManagerCompat.from(application as Context)
        sharedPreferences = application.getSharedPreferences(KEY_PUSH_PARAMETERS_PREFERENCE, Context.MODE_PRIVATE)

        this.initRemoteNotificationParameters(remoteNotificationParameters)
    }

    fun setPushServiceConfig(config: PushServiceConfig?) {
        pushServiceConfig = config
    }

    /**
     * The Android notification id serves as the request code, so each notification gets its own
     * PendingIntent; with a null message, the server id extra is null.
     */
    internal fun createOnDismissedIntent(context: Context, notificationId: Int, pushRemoteMessage: PushRemoteMessage?): PendingIntent? {
        val intent = Intent(context, NotificationDismissedReceiver::class.java)
        intent.putExtra(NOTIFICATION_ID, notificationId)
        intent.putExtra(NOTIFICATION_ID_FROM_SERVER, if (pushRemoteMessage != null) pushRemoteMessage.getNotificationID() else null as String?)
        return PendingIntent.getBroadcast(context.applicationContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The first call creates and opens the encrypted store; later calls only reopen it if it is
     * closed. Any exception is logged and swallowed, leaving persistedNotificationJob as it was,
     * so persisted reads and writes become no-ops after a failed first open.
     */
    internal fun initPersistedNotification() {
        try {
            if (persistedNotificationJob == null) {
                val secureStoreCache = SecureStoreCache<NotificationJob>(application, 50, PERSISTED_STORE_FILE_NAME)
                secureStoreCache.open(EncryptionUtil.getEncryptionKey("persisted_notification", "PWD".toCharArray()))
                persistedNotificationJob = secureStoreCache
            } else if (!persistedNotificationJob!!.isOpen()) {
                persistedNotificationJob!!.open(EncryptionUtil.getEncryptionKey("persisted_notification"))
            }
        } catch (e: Exception) {
            LOGGER.error("SecureStoreCache failed: ${e.message}")
        }
    }

    /**
     * Runs its body at most once. initPersistedNotification handles its own errors, so only a
     * failing RemoteNotificationClient constructor reaches the catch; isInitialized then stays
     * false and the next ClientPolicyRetrieved tries again.
     */
    private fun initPush(application: Application, serverSettings: SettingsParameters) {
        if (isInitialized) return

        remoteNotificationClient = try {
            if (isPersistedNotification) initPersistedNotification()
            RemoteNotificationClient(ClientProvider.get(), serverSettings, pushProvider())
        } catch (ex: Exception) {
            LOGGER.error(application.resources.getString(R.string.push_error))
            isInitialized = false
            return
        }
        isInitialized = true
    }

    /**
     * Synchronized with handleNotification on this instance. A job without its own condition needs
     * only the shared conditions; a job with one needs both. The null and non-null cases exclude
     * each other, so each key is shown at most once per pass, and showNotification removes it.
     */
    @Synchronized
    private fun handlePersistedNotification() {

        persistedNotificationJob?.keys()?.forEach { key ->
            val result = persistedNotificationJob?.get(key)
            val condition = result?.getForegroundPushNotificationReady()

            if (condition == null && checkPredefinedCondition()) {
                persistedNotificationJob?.get(key)?.let { showNotification(it) }
            }

            if (condition != null && condition.onConditionReady() && checkPredefinedCondition()) {
                persistedNotificationJob?.get(key)?.let {
                    showNotification(it)
                }
            }
        }
    }

    @Synchronized
    private fun handleNotification() {
        // Walks a snapshot, so removals done by showNotification do not disturb the loop; the
        // gating rule is the same as in handlePersistedNotification.
        notificationJobs.forEach { job ->
            val condition = job.getForegroundPushNotificationReady()
            if (condition == null && checkPredefinedCondition()) {
                showNotification(job)
            } else if (condition != null && condition.onConditionReady() && checkPredefinedCondition()) {
                showNotification(job)
            }
        }
    }

    /**
     * Duplicates are detected by server notification id: for example, a second message with the id
     * of a job still stashed is dropped, and the first job keeps its own condition. In persisted
     * mode the id must be non-null, because of the !! calls.
     */
    fun storeNotificationMessage(isForeground: Boolean, message: PushRemoteMessage, foregroundPushNotificationReady: ForegroundPushNotificationReady?) {
        message.setNotificationStatus(PushRemoteMessage.NotificationStatus.STASHED)
        val notificationJob = NotificationJob(isForeground, message, foregroundPushNotificationReady)
        val notificationJobInStorage: NotificationJob?

        if (isPersistedNotification) {
            initPersistedNotification()
            notificationJobInStorage = persistedNotificationJob?.get(message.getNotificationID()!!)

            if (notificationJobInStorage == null) persistedNotificationJob?.put(message.getNotificationID()!!, notificationJob)
        } else {
            var duplicated = false
            notificationJobs.forEach {
                if (it.getPushRemoteMessage().getNotificationID() == message.getNotificationID()) {
                    duplicated = true
                }
            }
            if (!duplicated) {
                notificationJob.getPushRemoteMessage().setNotificationStatus(PushRemoteMessage.NotificationStatus.STASHED)
                notificationJobs.add(notificationJob)
            }
        }
    }

    /**
     * In persisted mode, a job's own condition alone decides, without the shared conditions; a job
     * without one needs the shared conditions, and a missing job shows nothing. In memory, a
     * missing job sends the message straight to the listener, a single match is shown, and several
     * matches are only logged.
     */
    internal fun showExistingNotificationWhenAppForeground(message: PushRemoteMessage) {
        if (isPersistedNotification) {
            initPersistedNotification()
            val notificationJob = persistedNotificationJob?.get(message.getNotificationID()!!)

            if (notificationJob?.getForegroundPushNotificationReady() != null) {
                if (notificationJob.getForegroundPushNotificationReady()!!.onConditionReady()) persistedNotificationJob?.get(message.getNotificationID()!!)?.let { showNotification(it) }
            } else {
                if (checkPredefinedCondition()) persistedNotificationJob?.get(message.getNotificationID()!!)?.let { showNotification(it) }
            }
        } else {
            val notificationJobList = notificationJobs.filter { it.getPushRemoteMessage().getNotificationID().equals(message.getNotificationID()) }
            if (notificationJobList.isEmpty()) {
                callbackListener?.onReceive(application as Context, message)
            } else if (notificationJobList.size == 1) {
                showNotification(notificationJobList[0])
            } else LOGGER.error("Duplicate Message Existing")
        }
    }

    /**
     * Delivers the job's message to the listener and then removes the job from whichever store is
     * active; without a listener, nothing happens and the job stays.
     */
    private fun showNotification(notificationJob: NotificationJob) {
        callbackListener?.let {
            it.onReceive(application as Context, notificationJob.getPushRemoteMessage())
            if (isPersistedNotification) {
                val notificationId = notificationJob.getPushRemoteMessage().getNotificationID()
                if (notificationId != null) {
                    persistedNotificationJob?.remove(notificationId)
                }
            } else notificationJobs.remove(notificationJob)
        }
    }


    /**
     * ClientPolicyRetrieved creates the client (a no-op once created), clears tokenRegistered and
     * asks the subclass to register again. On each activity resume, the replay runs on the main
     * thread 1000 ms later, and the conditions are evaluated then, not at resume time.
     */
    override fun onStateChange(state: ApplicationState) {
        if (state is ApplicationState.ClientPolicyRetrieved) {
            val app = application
            val settingsParam = SettingsProvider.get()
            initPush(app, settingsParam)
            tokenRegistered = false
            registerTokenToServer()
        } else if (state is ApplicationState.OnActivityResumed) {
            if (isPersistedNotification) {
                initPersistedNotification()
                Handler(Looper.getMainLooper()).postDelayed({
                    handlePersistedNotification()
                }, 1000)

            } else {
                // In memory mode, nothing is posted when no job is stashed; persisted mode always
                // posts the delayed replay.
                if (!notificationJobs.isEmpty()) Handler(Looper.getMainLooper()).postDelayed({
                    handleNotification()
                }, 1000)
            }
        } else {
            super.onStateChange(state)
        }
    }



    /**
     * Hook called after every policy retrieval; it does nothing here.
     */
    open fun registerTokenToServer() {}

            /**
             * Checks every registered condition, including those the app added; all stops at the
             * first false, and an empty list counts as ready.
             */
            fun checkPredefinedCondition(): Boolean {
        if (pushNotificationConditions.isEmpty()) return true
        return pushNotificationConditions.all { condition -> condition.onConditionReady() }
    }

            fun setPushCallbackListener(callbackListener: PushCallbackListener?) {
        this.callbackListener = callbackListener
    }

    /**
     * Carries one message through processPushMessage and showNotificationOnSystemBar. isRestore or
     * isHandled skip the processing step, and isShowOnSystemBar, set after posting or after
     * foreground interception, stops any further post.
     */
    class PushNotificationEvent(
        private val pushService: BasePushService
    ) {
            /**
             * Overwritten by each displayNotificationWhen call, together with
             * foregroundPushNotificationReady.
             */
            var pushRemoteMessage: PushRemoteMessage? = null


            var foregroundPushNotificationReady: ForegroundPushNotificationReady? = null

            fun setRestore() {
            isRestore = true
        }
        private var isRestore = false

                fun setShowOnSystemBar() {
            isShowOnSystemBar = true
        }
        private var isShowOnSystemBar = false

                fun setHandledByForeground() {
            isHandledByForeground = true
        }

            var isHandledByForeground = false

            fun displayNotification(pushRemoteMessage: PushRemoteMessage?) {
            displayNotificationWhen(pushRemoteMessage, null)
        }



        /**
         * Example: app in foreground, interceptor set, no condition, so the interceptor runs and
         * nothing is posted; a second call marks the event handled and still posts nothing. In the
         * background the event is marked handled and posted once; later calls do not post it
         * again. A null message is processed but never posted.
         */
        fun displayNotificationWhen(pushRemoteMessage: PushRemoteMessage?, foregroundPushNotificationReady: ForegroundPushNotificationReady?) {
            this.pushRemoteMessage = pushRemoteMessage
            this.foregroundPushNotificationReady = foregroundPushNotificationReady

            if (!isRestore && !isHandled) {
                pushService.processPushMessage(this)
            }

            if (pushRemoteMessage != null && !isShowOnSystemBar) {
                pushService.showNotificationOnSystemBar(this)
            }
        }

        fun setHandled() {
            isHandled = true
        }
        private var isHandled = false

                fun setFromBackground(fromBackground: Boolean) {
            isFromBackground = fromBackground
        }
        private var isFromBackground: Boolean? = null
    }

    /**
     * Falls back to the default config when none was set, creates the channel on API 26 and above,
     * and rebuilds the builder for every post.
     */
    private fun showNotificationOnSystemBar(notificationEvent: PushNotificationEvent) {
        if (pushServiceConfig == null) initDefaultPushConfig()
        var pushChannelConfig = pushServiceConfig?.getNotificationChannel()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel(pushChannelConfig!!)
        }

        initNotificationBuilder(application as Context, pushServiceConfig)
        // Marked before posting, so a later displayNotificationWhen on this event never posts
        // again, even if the build below returns early.
        notificationEvent.setShowOnSystemBar()
        val pushRemoteMessage = notificationEvent.pushRemoteMessage

        val openForegroundPushNotification = Intent(application as Context, NotificationTrampolineActivity::class.java)

        openForegroundPushNotification.putExtra(NOTIFICATION_ID_FROM_SERVER, notificationEvent.pushRemoteMessage!!.getNotificationID())
        openForegroundPushNotification.putExtra(NOTIFICATION_TITLE_FROM_SERVER, notificationEvent.pushRemoteMessage!!.getTitle())
        openForegroundPushNotification.putExtra(NOTIFICATION_ALERT_FROM_SERVER, notificationEvent.pushRemoteMessage!!.getAlert())
        openForegroundPushNotification.putExtra(NOTIFICATION_DATA_FROM_SERVER, notificationEvent.pushRemoteMessage!!.getData() as Serializable?)
        openForegroundPushNotification.putExtra(NOTIFICATION_CONDITION, notificationEvent.foregroundPushNotificationReady as Serializable?)
        openForegroundPushNotification.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The request code is the message's Android notification id; FLAG_UPDATE_CURRENT replaces
        // the extras of an existing PendingIntent with the same id, so a newer message with that
        // id changes what a tap opens.
        val pendingIntent = PendingIntent.getActivity(application as Context, notificationEvent.pushRemoteMessage!!.getAndroidNotificationID(), openForegroundPushNotification, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        notificationBuilder?.let {
            if (isEnableBadgeMessage && pushRemoteMessage?.isBadgeMessage() == true) {
                // Negative badge counts are shown as 1: a badge of -3 gives 1, while a badge of 0
                // stays 0.
                if (pushRemoteMessage?.getBadge()!! >= 0) it.setNumber(pushRemoteMessage.getBadge()) else it.setNumber(1)
                
                // badgeServiceChannel is created only on API 26 and above, so on older devices the
                // channel is not switched.
                badgeServiceChannel?.id?.let { channelId -> it.setChannelId(channelId) }
            }
            it.setTicker(pushRemoteMessage?.getTitle())
            it.setContentText(pushRemoteMessage?.getAlert())
            it.setContentIntent(pendingIntent)
            it.setDeleteIntent(createOnDismissedIntent(application as Context, notificationEvent.pushRemoteMessage!!.getAndroidNotificationID(), notificationEvent.pushRemoteMessage))
        }

        // The message's extender is applied after the base settings, so it can override them.
        if ((if (pushRemoteMessage != null) pushRemoteMessage.getExtender() else null as NotificationCompat.Extender?) != null) notificationBuilder?.extend(pushRemoteMessage!!.getExtender()!!)
        if (isEnableBadgeMessage && (if (notificationEvent.pushRemoteMessage != null) notificationEvent.pushRemoteMessage!!.isBadgeMessage() == true else false)) {
            notificationBuilder?.let {
                val notification = it.build() ?: return
                // Badge messages all share one fixed notification id.
                notificationManager?.notify(-1, notification)
            }
        } else {
            notificationBuilder?.let {
                val notification = it.build() ?: return
                // Non-badge messages use their own Android id, so different ids stack on the
                // system bar and an equal id replaces the earlier notification.
                notificationManager?.notify(notificationEvent.pushRemoteMessage!!.getAndroidNotificationID(), notification)
            }
        }
    }

    /**
     * Builds and registers the configured channel on every post; Android keeps the user's settings
     * for a channel id that already exists. The badge channel is built once, then registered on
     * each call while badges are enabled.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initNotificationChannel(channelConfig: NotificationChannelConfig) {
        notificationChannel = NotificationChannel(channelConfig.getChannelID(), channelConfig.getChannelName(), channelConfig.getImportance())
        notificationChannel.run {
            this?.description = channelConfig.getDescription()
            this?.enableLights(channelConfig.getEnableLights())
            this?.vibrationPattern = channelConfig.getVibrationPattern()
            this?.enableLights(channelConfig.getEnableLights())
            this?.enableVibration(channelConfig.getEnableVibration())
            this?.setShowBadge(channelConfig.getEnableBadge())


            notificationChannel?.let { notificationManager?.createNotificationChannel(it) }
        }

        if (isEnableBadgeMessage) {
            if (badgeServiceChannel == null) {
                badgeServiceChannel = NotificationChannel("Badge Message Channel", application.getString(R.string.push_badge_channel_name), NotificationManager.IMPORTANCE_HIGH)
                badgeServiceChannel?.let {
                    it.setShowBadge(true)
                    it.description = application.getString(R.string.push_badge_channel_description)
                }
            }
            badgeServiceChannel?.let { notificationManager?.createNotificationChannel(it) }
        }
    }

    /**
     * Used only when no config has been set; the app's own icon becomes the small icon, and the
     * channel uses PUSH_CHANNEL_ID with high importance.
     */
    private fun initDefaultPushConfig() {
        val appIcon = application.applicationInfo.icon
        val defaultNotificationConfig = NotificationConfig(appIcon, 0, 0, true, 1, 0, "Cancel")
        val defaultNotificationChannelConfig = NotificationChannelConfig(PUSH_CHANNEL_ID, application.getString(R.string.push_channel_name), PUSH_CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH, true, Color.RED, true, vibrationPattern, false)
        pushServiceConfig = PushServiceConfig(defaultNotificationChannelConfig, defaultNotificationConfig)
    }

    /**
     * Needs a non-null config because of the !!; the destructuring takes the first component of
     * the channel config, its channel id.
     */
    private fun initNotificationBuilder(context: Context, config: PushServiceConfig?) {
        val notificationConfig = config!!.getNotificationConfig()
        val (notificationChannelId) = config.getNotificationChannel()

        notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)

        notificationBuilder?.run {
            this.setAutoCancel(notificationConfig.isAutoCancel())
            this.setSmallIcon(notificationConfig.getSmallIcon())
            this.setLargeIcon(BitmapFactory.decodeResource(context.resources, notificationConfig.getLargeIcon()))
            this.setWhen(notificationConfig.getNotificationTime())
            this.setBadgeIconType(notificationConfig.getBadgeIconType())
            // Takes the pattern from the channel created just before; below API 26 that channel is
            // null, so the vibration pattern passed here is null.
            this.setVibrate(notificationChannel?.vibrationPattern)
            this.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            this.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            // Importance only controls behaviour on API 26 and above; for older devices it is
            // mapped to a priority. IMPORTANCE_DEFAULT falls to else, and 0 equals
            // PRIORITY_DEFAULT.
            this.priority = when (config.getNotificationChannel().getImportance()) {
                NotificationManager.IMPORTANCE_MIN -> NotificationCompat.PRIORITY_MIN
                NotificationManager.IMPORTANCE_LOW -> NotificationCompat.PRIORITY_LOW
                NotificationManager.IMPORTANCE_HIGH -> NotificationCompat.PRIORITY_HIGH
                NotificationManager.IMPORTANCE_MAX -> NotificationCompat.PRIORITY_MAX
                else -> 0
            }
        }
    }

    /**
     * Without a listener it returns without marking the event handled, so later calls process it
     * again. Without an interceptor, or when the event has its own condition, the event is just
     * marked handled. Otherwise the first pass sends it to the interceptor in the foreground or
     * marks it handled in the background.
     */
    internal fun processPushMessage(notificationEvent: PushNotificationEvent) {
        if (callbackListener == null) {
            LOGGER.warn("PushCallbackListener not set, no need handle message")
            return
        }

        val appInForeground = AppLifecycleCallbackHandler.getInstance().isInForeground
        if (foregroundNotificationInterceptor == null) {
            notificationEvent.setHandled()
            return
        }

        if (notificationEvent.foregroundPushNotificationReady == null) {
            if (!notificationEvent.isHandledByForeground) {
                notificationEvent.setHandledByForeground()
                if (appInForeground) {
                    foregroundNotificationInterceptor?.let { it.onForegroundNotificationMessageReceived(notificationEvent) }
                    notificationEvent.setShowOnSystemBar()
                } else {
                    notificationEvent.setHandled()
                }
            } else notificationEvent.setHandled()
        } else {
            notificationEvent.setHandled()
        }
    }

            /**
             * A null condition is ignored and duplicates are kept; every added condition gates all
             * stashed jobs through checkPredefinedCondition.
             */
            fun addForegroundPushNotificationConditions(condition: ForegroundPushNotificationReady?) {
        if (condition != null) pushNotificationConditions.add(condition)
    }

    private fun removeNotificationAfterDisplay(event: PushNotificationEvent) {
        if (isPersistedNotification) {
            persistedNotificationJob?.remove(event.pushRemoteMessage?.getNotificationID()!!)
        } else {
            val targetNotification = notificationJobs.filter { it.getPushRemoteMessage().getNotificationID().equals(event.pushRemoteMessage?.getNotificationID()) }
            targetNotification.map { notificationJobs.remove(it) }
        }
    }

    /**
     * A stored value always wins over the argument: once JSON is saved, later calls ignore the
     * parameters passed in. On the first run the argument is saved; without preferences it is only
     * kept in memory.
     */
    fun initRemoteNotificationParameters(parameters: RemoteNotificationParameters?) {
        if (sharedPreferences != null) {
            if (sharedPreferences!!.getString(REMOTE_CLIENT_PARAMETERS, null) != null) {
                remoteNotificationParameters = Gson().fromJson(sharedPreferences!!.getString(REMOTE_CLIENT_PARAMETERS, ""), RemoteNotificationParameters::class.java)
            } else {
                val gson = Gson()
                val preferenceEditor = sharedPreferences?.edit()
                val json = gson.toJson(parameters)
                if (preferenceEditor != null) {
                    preferenceEditor.putString(REMOTE_CLIENT_PARAMETERS, json)
                    preferenceEditor.apply()
                }
                remoteNotificationParameters = parameters
            }
        } else remoteNotificationParameters = parameters
    }

    /**
     * Always overwrites both the stored JSON, written asynchronously by apply, and the in-memory
     * value; the new parameters take effect at the next registerDeviceToken call.
     */
    fun updateRemoteNotificationParameters(parameters: RemoteNotificationParameters?) {
        val gson = Gson()
        val preferenceEditor = sharedPreferences?.edit()
        val json = gson.toJson(parameters)
        if (preferenceEditor != null) {
            preferenceEditor.putString(REMOTE_CLIENT_PARAMETERS, json)
            preferenceEditor.apply()
        }

        remoteNotificationParameters = parameters
    }

    /**
     * Blocks the calling thread until the subclass's unregisterPushSync calls its listener once,
     * with success or error. It then drops the client and clears both flags, so the next
     * ClientPolicyRetrieved builds a fresh client and registers again.
     */
    override fun reset() {
        if (this.isInitialized) {
            val latch = CountDownLatch(1)
            unregisterPushSync(object : RemoteNotificationClient.CallbackListener {
                override fun onSuccess() {
                    LOGGER.debug("Push token unregistered from the server.")
                    latch.countDown()
                }
                override fun onError(throwable: Throwable) {
                    LOGGER.error("Failed to unregister push token: ${throwable.message}")
                    latch.countDown()
                }
            })
            latch.await()
            remoteNotificationClient = null
            tokenRegistered = false
            this.isInitialized = false
        }
    }

    /**
     * Hook called by reset; it must invoke the listener for reset to return.
     */
    open fun unregisterPushSync(listener: RemoteNotificationClient.CallbackListener) {}

    /**
     * With no client, or with the token already registered, this only clears the flag, and
     * callback gets false: this call registered nothing (a second call registers again).
     */
    fun registerToServer(token: String, callback: ((Boolean) -> Unit)? = null) {
        // Reading the field once means the null check and the call use the same client, even if
        // reset clears the field in between.
        val client = remoteNotificationClient
        if (client != null && !tokenRegistered) {
            client.registerDeviceToken(token, remoteNotificationParameters, object : RemoteNotificationClient.CallbackListener {
                override fun onSuccess() {
                    LOGGER.debug("Device token successfully registered to CP server")
                    tokenRegistered = true
                    callback?.invoke(true)
                }

                override fun onError(throwable: Throwable) {
                    LOGGER.error("Failed to register token to the server: ${throwable.message}")
                    tokenRegistered = false
                    callback?.invoke(false)
                }
            })
        } else {
            tokenRegistered = false
            callback?.invoke(false)
        }
    }

    /**
     * Without a client, the listener fails at once instead of never being called.
     */
    fun unregisterFromServer(listener: RemoteNotificationClient.CallbackListener) {
        remoteNotificationClient?.unregisterDeviceToken(listener) ?: listener.onError(Exception("Failed to remove registration from the server."))
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    open fun updateRegistration(parameters: RemoteNotificationParameters?, listener: RemoteNotificationClient.CallbackListener) {}

    fun updateServerRegistration(token: String, listener: RemoteNotificationClient.CallbackListener) {
        // Registers again regardless of tokenRegistered and leaves that flag untouched. With no
        // client the listener fails at once.
        remoteNotificationClient?.registerDeviceToken(token, remoteNotificationParameters, listener)
            ?: listener.onError(Exception("Failed to update the registration on the server."))
    }

    fun updatePushMessageStatus(notificationId: String, status: PushRemoteMessage.NotificationStatus) {
        // The status name is lowercased with the English locale, so STASHED is sent as "stashed"
        // whatever the device locale; without a client, nothing is sent and nothing is logged.
        remoteNotificationClient?.updateNotificationStatus(notificationId, status.name.lowercase(Locale.ENGLISH), object : RemoteNotificationClient.CallbackListener {
            override fun onSuccess() = run { LOGGER.debug("Notification status updated done: ${status.name}") }

            override fun onError(throwable: Throwable) = run { LOGGER.error("Failed to update notification status: ${throwable.message}") }
        })
    }

    /**
     * Read once each time initPush creates a client.
     */
    abstract fun pushProvider(): PushProvider
}
