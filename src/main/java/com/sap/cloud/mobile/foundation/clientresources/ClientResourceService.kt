package com.sap.cloud.mobile.foundation.clientresources

import com.sap.cloud.mobile.foundation.common.ClientProvider
import com.sap.cloud.mobile.foundation.common.SDKUtils
import com.sap.cloud.mobile.foundation.common.SettingsProvider
import com.sap.cloud.mobile.foundation.common.toServiceResultFailure
import com.sap.cloud.mobile.foundation.mobileservices.ServiceResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Downloads client resource bundles from the server:
 * `{backend}/mobileservices/application/{appId}/bundles/v1/runtime/bundle/application/{appId}`, the
 * default bundle, plus `/bundle/{name}` for a named one and `/version/{version}` for one version.
 */
class ClientResourceService {

    /**
     * Downloads [bundle], or the default bundle when it is null.
     */
    suspend fun downloadClientResource(bundle: ClientResourceBundle? = null): ServiceResult<ByteArray?> = withContext(Dispatchers.IO) {
        try {
            val settings = SettingsProvider.get()
            val url = settings.backendUrl.toHttpUrl().newBuilder()
                .addPathSegments("mobileservices/application")
                .addPathSegment(settings.applicationId)
                .addPathSegments("bundles/v1/runtime/bundle/application")
                .addPathSegment(settings.applicationId)
                .apply {
                    bundle?.let {
                        addPathSegment("bundle").addPathSegment(it.name)
                        it.version?.let { version -> addPathSegment("version").addPathSegment(version) }
                    }
                }.build()
            ClientProvider.get().newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (response.isSuccessful) ServiceResult.SUCCESS(response.body?.bytes())
                else ServiceResult.FAILURE(SDKUtils.errorMessage(response))
            }
        } catch (e: Exception) {
            e.toServiceResultFailure()
        }
    }
}
