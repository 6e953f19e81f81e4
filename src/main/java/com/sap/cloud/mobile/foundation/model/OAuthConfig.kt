/*
 * Holds the authorization and token endpoints of an OAuth setup together with its clients, and
 * converts them to and from JSON. toJsonObject writes the endpoints plus a clients array built
 * from each client's toString. fromJsonObject reads that shape back through Builder, so both
 * endpoints and at least one client are required either way. OAuthConfigSerializer routes
 * kotlinx.serialization through the same two methods, so a config nested in another serializable
 * model is stored as this JSON object.
 */
package com.sap.cloud.mobile.foundation.model

import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The OAuth endpoints of an application and its clients.
 */
@Serializable(with = OAuthConfigSerializer::class)
class OAuthConfig internal constructor(
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val allOAuthClients: List<AbstractOAuthClient>
) {
    class Builder {
        private var authorizationEndpoint: String? = null
        private var tokenEndpoint: String? = null
        /**
         * Clients keep the order they were added; addClient and addOauthClient both append, and
         * addClient only narrows the accepted type.
         */
        private val clients = mutableListOf<AbstractOAuthClient>()

        fun authorizationEndpoint(url: String) = apply { authorizationEndpoint = url }
        fun tokenEndpoint(url: String) = apply { tokenEndpoint = url }
        fun addClient(client: OAuthClient) = apply { clients.add(client) }
        fun addOauthClient(client: AbstractOAuthClient) = apply { clients.add(client) }

        fun build(): OAuthConfig {
            // An empty client list is reported before the endpoints are checked, so a builder
            // missing everything fails on clients.
            if (clients.isEmpty()) propertyMissing("clients")
            return OAuthConfig(
                authorizationEndpoint ?: propertyMissing("authorizationEndpoint"),
                tokenEndpoint ?: propertyMissing("tokenEndpoint"),
                clients.toList()
            )
        }
    }

    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("authorizationEndpoint", authorizationEndpoint)
        put("tokenEndpoint", tokenEndpoint)
        putJsonArray("clients") {
            // Each client is re-parsed from its toString output, so a client whose toString is not
            // JSON makes this call fail.
            allOAuthClients.forEach { add(SDKUtils.json.parseToJsonElement(it.toString())) }
        }
    }

    override fun toString(): String = toJsonObject().toString()

    companion object {
        /**
         * Reads a configuration written by [toString]. A client with a passcode is an
         * [OAuthClientPassword], any other an [OAuthClient].
         */
        @JvmStatic
        fun createConfigFromJsonString(str: String): OAuthConfig = fromJsonObject(SDKUtils.json.parseToJsonElement(str).jsonObject)

        internal fun fromJsonObject(obj: JsonObject): OAuthConfig {
            val builder = Builder()
                .authorizationEndpoint(obj["authorizationEndpoint"]?.jsonPrimitive?.content ?: propertyMissing("authorizationEndpoint"))
                .tokenEndpoint(obj["tokenEndpoint"]?.jsonPrimitive?.content ?: propertyMissing("tokenEndpoint"))
            // A missing clients array adds nothing, and build then rejects the empty list; each
            // element must be a JSON object.
            obj["clients"]?.jsonArray?.forEach { client ->
                val text = client.toString()
                // Only the presence of the passcode key picks the type, whatever its value:
                // {"passcode": null} still yields OAuthClientPassword.
                builder.addOauthClient(
                    if (client.jsonObject.containsKey("passcode")) OAuthClientPassword.createClientFromJsonString(text)
                    else OAuthClient.createClientFromJsonString(text)
                )
            }
            return builder.build()
        }
    }
}

internal object OAuthConfigSerializer : kotlinx.serialization.KSerializer<OAuthConfig> {
    /**
     * The JsonObject serializer works only with JSON encoders and decoders, so only JSON formats
     * can carry this type.
     */
    override val descriptor = JsonObject.serializer().descriptor
    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: OAuthConfig) =
        encoder.encodeSerializableValue(JsonObject.serializer(), value.toJsonObject())
    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OAuthConfig =
        OAuthConfig.fromJsonObject(decoder.decodeSerializableValue(JsonObject.serializer()))
}
