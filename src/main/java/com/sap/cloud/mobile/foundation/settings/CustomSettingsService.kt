/*
 * Fetches one stored custom setting with a GET on the IO dispatcher and returns the raw body text.
 * The URL is the settings endpoint, then "/custom", then the key path as path segments. A 404
 * counts as success with a null value, so callers can tell "nothing stored" apart from an error.
 * Exceptions become failure results.
 */
package com.sap.cloud.mobile.foundation.settings

import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import com.sap.cloud.mobile.foundation.settings.policies.CustomSettingsEntity
import com.sap.cloud.mobile.foundation.settings.policies.SettingsTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Reads application-defined settings, as JSON text, from the server's settings endpoint (see
 * [settingsUrl]).
 */
class CustomSettingsService<R : CustomSettingsEntity> {

    /**
     * Reads the settings stored under [keyPath] for [target]. A 404 gives a null result.
     */
    suspend fun loadCustomSettings(target: SettingsTarget, keyPath: String): ServiceResult<String?> = withContext(Dispatchers.IO) {
        try {
            // The key path is trimmed of outer slashes, then split on "/" into encoded segments.
            // For example, "/theme/colors/" gives ".../custom/theme/colors". toHttpUrl throws on a
            // malformed base URL, and the catch below handles that.
            val url = (settingsUrl(SettingsProvider.get(), target) + "/custom").toHttpUrl().newBuilder()
                .addPathSegments(keyPath.trim('/'))
                .build()
            val request = Request.Builder().url(url).header("Accept", "application/json").get().build()
            ClientProvider.get().newCall(request).execute().use { response ->
                when {
                    // 404 must be checked before isSuccessful, because a 404 is also not
                    // successful. If the order were swapped, it would become a failure. A
                    // successful response with no body also gives a null success.
                    response.code == 404 -> ServiceResult.SUCCESS(null)
                    !response.isSuccessful -> ServiceResult.FAILURE(SDKUtils.errorMessage(response))
                    else -> ServiceResult.SUCCESS(response.body?.string())
                }
            }
        } catch (e: Exception) {
            // Unlike the client policy read, nothing is logged here.
            e.toServiceResultFailure()
        }
    }
}
