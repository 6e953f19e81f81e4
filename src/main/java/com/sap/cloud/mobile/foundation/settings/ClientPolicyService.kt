/*
 * Fetches the client policies with a GET on the IO dispatcher, parses the JSON body, tells
 * SDKInitializer about them and returns them wrapped in a ServiceResult. The callback overload
 * runs the suspending overload in a coroutine on the main dispatcher and hands its result to the
 * listener. Any exception is turned into a failure result instead of being thrown. That covers URL
 * building, the network call and parsing.
 */
package com.sap.cloud.mobile.foundation.settings

import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.mobileservices.SDKInitializer
import com.sap.cloud.mobile.foundation.mobileservices.ServiceListener
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.settings.policies.ClientPolicies
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.slf4j.LoggerFactory

/**
 * Reads the client policies of the application from the server's settings endpoint (see
 * [settingsUrl]) with the [ClientProvider] client and the [SettingsProvider] settings, and hands
 * them to the registered mobile services.
 */
class ClientPolicyService {

    /**
     * Reads the policies for [target]; [listener] gets the result on the main thread.
     */
    fun retrieveClientPolicies(target: SettingsTarget, listener: ServiceListener<ClientPolicies>) {
        // The coroutine starts on the main dispatcher, so the listener is called there once the IO
        // work in the suspending overload has finished.
        MainScope().launch {
            listener.onServiceDone(retrieveClientPolicies(target))
        }
    }

    /**
     * Reads the policies for [target].
     */
    suspend fun retrieveClientPolicies(target: SettingsTarget): ServiceResult<ClientPolicies> = withContext(Dispatchers.IO) {
        // The request is built inside the try, so a malformed settings URL fails the same way as a
        // network or parse error.
        try {
            val request = Request.Builder()
                .url(settingsUrl(SettingsProvider.get(), target) + "/clientPolicies")
                .header("Accept", "application/json")
                .get()
                .build()
            // `use` closes the response on every path, including the early failure return below.
            ClientProvider.get().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    logger.error("Client policies request failed: {}", response.code)
                    // This labelled return leaves withContext at once, so a failed response is
                    // neither parsed nor passed to SDKInitializer.
                    return@withContext ServiceResult.FAILURE(SDKUtils.errorMessage(response))
                }
                // A missing body is parsed as the empty JSON object "{}" rather than being treated
                // as a failure.
                val policies = ClientPolicies.createFromJsonString(response.body?.string() ?: "{}")
                // SDKInitializer is notified only after a successful parse, and before the caller
                // receives the result.
                SDKInitializer.notifyClientPoliciesRetrieved(policies)
                ServiceResult.SUCCESS(policies)
            }
        } catch (e: Exception) {
            logger.error("Failed to retrieve client policies: {}", e.message)
            // Only the message is logged; the exception itself goes into the failure result.
            e.toServiceResultFailure()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(ClientPolicyService::class.java)
    }
}
