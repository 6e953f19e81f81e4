/*
 * Holds an application's server address, ID, version and primary authentication, and converts them
 * to and from JSON. toString writes a JSON object that embeds the auth model's own toString output
 * as parsed JSON. createAppConfigFromJsonString reads that form back, rebuilding the auth from its
 * type field. It passes every value through Builder.build, so parsed and hand-built configurations
 * get the same checks.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The configuration of an application on its server: where it is, its ID and version, and how its
 * users sign in.
 */
class AppConfig private constructor(
    val appID: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val applicationVersion: String?,
    val primaryAuthenticationConfig: Auth?
) {
    /**
     * The service URL, ending with "/".
     */
    val serviceUrl: String
        get() = if (port > 0) "$protocol://$host:$port/" else "$protocol://$host/"

    /**
     * The formats an application configuration can be read from.
     */
    enum class ContentFormat {
        JSON, URL, MDK_URL
    }

    /**
     * Port and protocol start at 443 and https, so only appID and host must be set before build.
     */
    class Builder {
        private var appID: String? = null
        private var host: String? = null
        private var port = 443
        private var protocol = "https"
        private var applicationVersion: String? = null
        private var auth: Auth? = null

        fun applicationId(appID: String) = apply { this.appID = appID }
        fun host(host: String) = apply { this.host = host }
        fun port(port: Int) = apply { this.port = port }
        fun protocol(protocol: String) = apply { this.protocol = protocol }
        fun applicationVersion(version: String?) = apply { applicationVersion = version }
        fun addAuth(auth: Auth) = apply { this.auth = auth }

        fun build(): AppConfig {
            if (port !in 0..65535) propertyValueNotValid("port", port)
            return AppConfig(
                appID ?: propertyMissing("appID"),
                host ?: propertyMissing("host"),
                port, protocol, applicationVersion, auth
            )
        }
    }

    /**
     * Optional values are written only when set. The auth is embedded by parsing its toString, so
     * an auth model whose toString is not JSON makes this call fail.
     */
    override fun toString(): String = buildJsonObject {
        put("appID", appID)
        put("host", host)
        put("port", port)
        put("protocol", protocol)
        applicationVersion?.let { put("applicationVersion", it) }
        primaryAuthenticationConfig?.let { put("auth", SDKUtils.json.parseToJsonElement(it.toString())) }
    }.toString()

    companion object {
        /**
         * Reads a configuration written by [toString].
         */
        @JvmStatic
        fun createAppConfigFromJsonString(str: String): AppConfig {
            // The input must be a JSON object with appID and host; a missing port, protocol or
            // version keeps the Builder default.
            val obj: JsonObject = SDKUtils.json.parseToJsonElement(str).jsonObject
            val builder = Builder()
                .applicationId(obj["appID"]?.jsonPrimitive?.content ?: propertyMissing("appID"))
                .host(obj["host"]?.jsonPrimitive?.content ?: propertyMissing("host"))
            // A port that is not an integer, such as "abc", is skipped and 443 stays; an integer
            // such as 70000 is passed on and rejected by build.
            obj["port"]?.jsonPrimitive?.intOrNull?.let { builder.port(it) }
            obj["protocol"]?.jsonPrimitive?.content?.let { builder.protocol(it) }
            obj["applicationVersion"]?.jsonPrimitive?.content?.let { builder.applicationVersion(it) }
            obj["auth"]?.let { builder.addAuth(authFromJson(it.jsonObject)) }
            return builder.build()
        }

        /** Reads an auth entry by its `type`, as each auth model writes it. */
        private fun authFromJson(auth: JsonObject): Auth {
            val str = auth.toString()
            // Each reader gets the whole entry, type included; a missing or unrecognised type
            // falls through to the OAuth reader.
            return when (auth["type"]?.jsonPrimitive?.content) {
                "basic" -> BasicAuth.createBasicAuthFromJsonString(str)
                "saml2.web.post" -> SamlAuth.createSamlAuthFromJsonString(str)
                "certs" -> CertsAuth.createCertFromJsonString(str)
                "none" -> NoneAuth.createAuthNoneFromJsonString(str)
                "apikeyonly" -> APIKeyOnlyAuth.createAuthAPIKeyOnlyFromJsonString(str)
                else -> OAuth.createAuthFromJsonString(str)
            }
        }
    }
}
