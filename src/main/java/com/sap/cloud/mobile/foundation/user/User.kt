package com.sap.cloud.mobile.foundation.user

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * User property (attribute) definitions.
 * @property id User unique ID.
 * @property userName User user name.
 * @property name User name (first and last names).
 * @property emails User email addresses.
 */
@Serializable
data class User(

    val id: String,
    val userName: String,
    val roles: List<String> = listOf(),
    val name: UserName? = null,
    val emails: List<Email> = listOf()
) {

    /**
     * Name constants for User attributes.
     */
    companion object {

        /**
         * These values match the property names, which are also the JSON keys, so rename both
         * together.
         */
        const val ATTR_EMAILS = "emails"
        const val ATTR_EMAIL_VALUE = "value"
        const val ATTR_FAMILY_NAME = "familyName"
        const val ATTR_GIVEN_NAME = "givenName"
        const val ATTR_ID = "id"
        const val ATTR_NAME = "name"
        const val ATTR_ROLES = "roles"
        const val ATTR_USER_NAME = "userName"

        /**
         * User factory method from JSON.
         * @param jsonString JSON representation of user object.
         * @return User object.
         */
        @JvmStatic
        fun createUserFromJsonString(jsonString: String): User {
            // Unknown keys, or a missing id or userName, make decoding throw
            // SerializationException, because this builder keeps the default Json settings.
            return Json { serializersModule = userSerializerModule }.decodeFromString(jsonString)
        }
    }

    /**
     * JSON string representation of User object.
     */
    override fun toString(): String {
        // The default Json leaves out properties equal to their defaults, so empty roles or emails
        // and a null name do not appear in the string.
        return kotlinx.serialization.json.Json.encodeToString(serializer(), this)
    }

    @Serializable
    data class UserName(

        val familyName: String? = null,
        val givenName: String? = null
    ) {

        /**
         * JSON string representation of User.UserName object.
         */
        override fun toString(): String {
            return kotlinx.serialization.json.Json.encodeToString(serializer(), this)
        }
    }

    @Serializable
    data class Email(

        val value: String? = ""
    ) {

        /**
         * JSON representation of User.Email object.
         */
        override fun toString(): String {
            return kotlinx.serialization.json.Json.encodeToString(serializer(), this)
        }
    }
}
