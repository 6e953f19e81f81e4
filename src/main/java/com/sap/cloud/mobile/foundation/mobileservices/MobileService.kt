/*
 * Base class for SDK services: init stores the Application and API key, and subclasses react to
 * ApplicationState through onStateChange. prerequisiteReady reads the readiness flags in
 * ApplicationStates. observeWorker enqueues a WorkManager request and passes its finished result
 * to a listener. getNetworkType turns the policy stored by enableNetworkPolicy into a WorkManager
 * network constraint.
 */
package com.sap.cloud.mobile.foundation.mobileservices

import android.app.Application
import android.content.Context
import androidx.lifecycle.Observer
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.sap.cloud.mobile.foundation.settings.policies.NetworkPolicy
import com.sap.cloud.mobile.foundation.settings.policies.NetworkPolicyItem
import org.slf4j.LoggerFactory

/**
 * MobileService class, sets the mobile services.
 */
abstract class MobileService {
    /**
     * Reading this before init throws UninitializedPropertyAccessException;
     * isApplicationInitialized checks first.
     */
    lateinit var application: Application
    var apiKey: String? = null
    /**
     * While null, getNetworkType returns NOT_ROAMING for every component.
     */
    private var effectiveNetworkPolicy: NetworkPolicy? = null

    open fun onStateChange(state: ApplicationState) {}
    @Throws(InterruptedException::class)
    open fun reset() {}
    /**
     * Calling with no argument clears any policy set earlier.
     */
    open fun enableNetworkPolicy(networkPolicy: NetworkPolicy? = null) {
        effectiveNetworkPolicy = networkPolicy
    }

    open fun init(application: Application, apiKey: String? = null) {
        this.application = application
        this.apiKey = apiKey
    }

    fun isApplicationInitialized(): Boolean {
        return this::application.isInitialized
    }

    /**
     * True only after both the ClientProviderSet and SettingsProviderSet events have gone through
     * ApplicationStates.fireEvent.
     */
    protected fun prerequisiteReady(): Boolean {
        return ApplicationStates.let {
            it.httpClientReady && it.settingsParametersReady
        }
    }

    protected fun <T> observeWorker(
        context: Context,
        request: WorkRequest,
        listener: ServiceListener<T>,
        tag: String? = null,
        getServiceResult: (workInfo: WorkInfo) -> ServiceResult<T>?
    ) {
        val workManager = WorkManager.getInstance(context)
        // Cancelling work under the same tag first keeps an earlier request of this kind from
        // running alongside the new one.
        tag?.apply {
            workManager.cancelAllWorkByTag(this)
        }
        workManager.enqueue(request)
        val liveData = workManager.getWorkInfoByIdLiveData(request.id)
        // observeForever is not bound to a lifecycle, so the observer removes itself once the work
        // reaches a finished state. Otherwise it would stay registered.
        val observer = object : Observer<WorkInfo> {
            override fun onChanged(workInfo: WorkInfo) {
                if (workInfo.state.isFinished) {
                    // When getServiceResult returns null, the listener is never called and only a
                    // debug line is logged.
                    getServiceResult(workInfo)?.let { result ->
                        listener.onServiceDone(result)
                    } ?: run {
                        logger.debug("Worker cancelled.")
                    }
                    liveData.removeObserver(this)
                }
            }
        }
        liveData.observeForever(observer)
    }

    fun getNetworkType(componentName: String): NetworkType {
        // NOT_ROAMING stays in effect when there is no policy, the policy is disabled, the
        // component name is unknown, or its item is null.
        var type = NetworkType.NOT_ROAMING
        effectiveNetworkPolicy?.let {
            if (it.networkPolicyEnabled) {
                val networkPolicyItem: NetworkPolicyItem? = when (componentName) {
                    "logs" -> it.logs
                    "offlineOData" -> it.offlineOData
                    "clientResource" -> it.clientResource
                    "analytics" -> it.analytics
                    else -> null
                }
                // The triple is (wifi, mobileNetwork, roaming). Example: (false, true, false)
                // gives NOT_ROAMING. (false, false, true) and (false, false, false) fall to the
                // else branch and give NOT_REQUIRED.
                networkPolicyItem?.let { networkPolicyItem ->
                    Triple(
                        networkPolicyItem.wifi, // Wi-Fi
                        networkPolicyItem.mobileNetwork, // Cellular
                        networkPolicyItem.roaming // Roaming
                    ).let { networkCondition ->
                        when (networkCondition) {
                            Triple(true, true, true) -> type =
                                NetworkType.NOT_ROAMING // Wi-Fi or a non-roaming cellular network
                            Triple(true, true, false) -> type =
                                NetworkType.NOT_ROAMING // Wi-Fi or a non-roaming cellular network
                            Triple(true, false, true) -> type =
                                NetworkType.UNMETERED // Wi-Fi only, since cellular network is disabled
                            Triple(false, true, true) -> type =
                                NetworkType.METERED // Metered network, roaming allowed
                            Triple(true, false, false) -> type =
                                NetworkType.UNMETERED // Wi-Fi only
                            Triple(false, true, false) -> type =
                                NetworkType.NOT_ROAMING // Any network except roaming cellular network
                            else -> type =
                                NetworkType.NOT_REQUIRED // No network constraint
                        }
                    }
                }
            }
        }
        return type
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MobileService::class.java)
        const val PERQUISITE_READY_ERROR_MSG =
            "Settings parameter, or http client not ready, or authenticated yet."
    }

}
