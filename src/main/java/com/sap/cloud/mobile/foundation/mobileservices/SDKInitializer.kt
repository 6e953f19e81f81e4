package com.sap.cloud.mobile.foundation.mobileservices

import android.app.Application
import androidx.work.WorkManager
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies
import java.util.concurrent.CountDownLatch
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * SDKInitializer is responsible to initialize the mobile service SDK.
 */
public object SDKInitializer {

    /**
     * A null assignment is ignored, so calling start without a key keeps the key from an earlier
     * call.
     */
    public var apiKey: String? = null
        private set(value) {
            value?.let { field = it }
        }
    private lateinit var application: Application
    public var pubKey: String? = null
        private set(value) {
            value?.let { field = it }
        }
    private val services = mutableListOf<MobileService>()
    private val servicesClass = mutableListOf<Class<MobileService>>()
    private val logger: Logger = LoggerFactory.getLogger(SDKInitializer::class.java)

    init {
        ApplicationStates.addStateObserver { _, obj ->
            val state = obj as ApplicationState
            // Once settings parameters are ready, the current api key is passed to the settings
            // provider.
            if (state is ApplicationState.SettingsParameterReady && state.ready) {
                SettingsProvider.get().setApiKey(apiKey)
            }

            // Forward every state change to the registered services on the main thread
            MainScope().launch {
                services.forEach {
                    it.onStateChange(state)
                }
            }
        }
    }

    /**
     * The method to start initializing any mobile services within the mobile service SDK.
     *
     * @param application define configuration parameters and global state for the application
     * @param apiKey the api key of the application
     * @param services the array of mobile services within the SDK
     */
    @JvmOverloads
    @JvmStatic
    public fun start(application: Application, vararg services: MobileService, apiKey: String? = null, pubKey: String? = null) {
        SDKInitializer.application = application
        SDKInitializer.apiKey = apiKey
        SDKInitializer.pubKey = pubKey
        init(*services)
    }

    private fun init(vararg services: MobileService) {
        services.forEach {
            // Only one service per concrete class is kept. A later instance of the same class is
            // neither initialised nor added.
            if (!servicesClass.contains(it.javaClass)) {
                // Registered before its init, so that what init opens (encrypted stores) finds the
                // application through the started services.
                SDKInitializer.services.add(it)
                servicesClass.add(it.javaClass)
                it.init(application, apiKey)
            }
        }
    }

    /**
     * Get the registered service
     *
     * @param clazz the mobile service class
     * @return the registered mobile service
     */
    public fun <T : MobileService> getService(clazz: KClass<T>): T? {
        // Returns the first registered service that is an instance of clazz, subclasses included,
        // or null if there is none.
        return services.filterIsInstance(clazz.java).firstOrNull()
    }

    /**
     * Resets all registered services and cancels all pending work afterwards.
     * Blocks until the reset is done.
     *
     * @param resetHandler optional handler called for each service; when it returns false,
     * the service's own reset is performed.
     */
    public fun resetServices(resetHandler: ((MobileService) -> Boolean)? = null) {
        // Does nothing if start was never called, because cancelling work needs the application.
        if (!::application.isInitialized) return
        // The caller must not be on the main thread: the reset runs there, so waiting would never
        // return.
        val countDownLatch = CountDownLatch(1)
        // The empty handler stops failures from reaching the default handler. Completion still
        // releases the latch.
        MainScope().launch(CoroutineExceptionHandler { _, _ -> }) {
            // One failing service does not cancel the resets of the others.
            supervisorScope {
                services.forEach { service ->
                    launch(Dispatchers.IO) {
                        logger.debug("Resetting service: ${service::class.java.name}")
                        try {
                            resetHandler?.let { handler ->
                                if (!handler(service)) {
                                    service.reset()
                                }
                            } ?: service.reset()
                        } catch (ex: Exception) {
                            logger.warn("failed to reset service ${service::class.simpleName}: ${ex.message}")
                        }
                    }
                }
            }
        }.invokeOnCompletion {
            logger.debug("Services reset done.")
            // Pending work is cancelled only after every service reset has finished.
            WorkManager.getInstance(application).cancelAllWork()
            countDownLatch.countDown()
        }
        countDownLatch.await()
    }

    public fun notifyClientPoliciesRetrieved(policy: ClientPolicies) {
        services.onEach {
            it.onStateChange(ApplicationState.ClientPolicyRetrieved(policy))
            // Network policy is applied only when the retrieved policies contain one.
            policy.networkPolicy?.also { policy -> it.enableNetworkPolicy(policy)}
        }
    }

    @JvmStatic
    public fun getServices(): List<MobileService> {
        // Returns a copy, so callers cannot change the registered list.
        return services.toList()
    }

    internal fun reset() {
        services.clear()
        servicesClass.clear()
    }
}
