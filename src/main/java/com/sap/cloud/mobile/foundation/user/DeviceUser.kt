/*
 * Wraps a User as a serializable device record with current and onboarded flags and millisecond
 * creation and update times, and exposes the user's id, names and first email. It derives secure
 * store names from the user id. toString encodes the record with the shared Json from SDKUtils,
 * and the companion decodes it back. The companion also masks names and email addresses.
 */
package com.sap.cloud.mobile.foundation.user

import android.os.Build
import android.util.Base64
import com.sap.cloud.mobile.foundation.common.SDKUtils
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * Both timestamps default to System.currentTimeMillis() at construction, so JSON that lacks them
 * gets the decode time.
 */
@Serializable
data class DeviceUser(private val user: User, val current: Boolean = false, val onBoarded: Boolean = false,
                      val creationTime: Long = System.currentTimeMillis(), val updateTime: Long = System.currentTimeMillis()) {
    val id get() = user.id
    /**
     * familyName and givenName are read once at construction, while id, name and email are
     * recomputed on each access.
     */
    val familyName = user.name?.familyName
    val givenName = user.name?.givenName
    /**
     * Formats as "family, given" when the user has a name object, otherwise falls back to
     * userName.
     */
    val name get() = user.name?.let { "${it.familyName}, ${it.givenName}" } ?: user.userName
    /**
     * Empty string when there are no emails or the first email has no value; later emails are
     * ignored.
     */
    val email get() = if (user.emails.isEmpty()) "" else user.emails[0].value ?: ""
    /**
     * Create user secure store name for a user id.
     * @return user secure store name.
     */
    val secureStoreName: String
        get() {
            val sb = StringBuilder()
            sb.append("")
            for (c in user.id.toCharArray()) {
                // Keeps ASCII letters and digits and maps every other character to '_', e.g. id
                // "a.b@c" becomes "a_b_c", so distinct ids can yield the same name.
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') {
                    sb.append(c)
                } else {
                    sb.append('_')
                }
            }
            return sb.toString()
        }

    /**
     * Create user secure store name for a user id.
     * @return user secure store name.
     */
    val secureStoreName2: String
        get() {
            val md = MessageDigest.getInstance("SHA-256")
            val input = (user.id + "").toByteArray()
            val buff = md.digest(input)
            // java.util.Base64 needs API 26, so older devices use the Android encoder, whose
            // DEFAULT flag adds line breaks that trim strips from the ends.
            val base64 = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Base64.encodeToString(buff, Base64.DEFAULT).trim { it == '\n' }
            } else {
                java.util.Base64.getEncoder().encodeToString(buff)
            }
            val regex = Regex("")
            return base64.replace(regex, "_")
        }

    // override the toString method
    override fun toString(): String {
        // Inverse of createDeviceUserFromJsonString; both rely on the same Json configuration from
        // SDKUtils.
        return SDKUtils.getJson().encodeToString(serializer(), this)
    }

    companion object {
        /**
         * Create device_user entity from a JSON string.
         * @param str JSON string representation of a device_user entity.
         * @return object of device_user entity.
         */
        fun createDeviceUserFromJsonString(str: String): DeviceUser {
            val json = SDKUtils.getJson()
            return json.decodeFromString(str)
        }

        /**
         * Obfuscate domain name.
         */
        private fun obfuscateDomainName(domain: String): String { // Only obfuscate the first hostname string
            val sb = StringBuilder()
            domain.split(*charArrayOf()).forEachIndexed { index, part ->
                if (index == 0) {
                    // Only the first character of the first part survives, followed by five
                    // underscores; later parts are appended after dots.
                    sb.append(part.substring(0, 1)).append("_____")
                } else {
                    sb.append(".").append(part)
                }
            }
            return sb.toString()
        }

        /**
         * Obfuscate name.
         */
        @JvmStatic
        fun obfuscateName(name: String): String {
            if (name.isEmpty()) return name
            val suffix = 6
            val sb = StringBuilder()
            // With suffix 6 the prefix is two characters when the name is longer than two, else
            // one; padding with eight underscores and cutting to six gives "Alice" -> "Al____" and
            // "Bo" -> "B_____".
            if (name.length > suffix / 3) {
                sb.append(name.substring(0, suffix / 3))
            } else {
                sb.append(name.substring(0, 1))
            }
            sb.append("________")
            return sb.toString().substring(0, suffix)
        }

        /**
         * Obfuscate an email.
         */
        @JvmStatic
        fun obfuscateEmail(str: String?): String {
            if (str == null) return ""
            if (!str.contains('@')) return obfuscateName(str)
            val sb = StringBuilder()
            val parts = str.split(*charArrayOf())
            sb.append(obfuscateName(parts[0])).append('@').append(obfuscateDomainName(parts[1]))
            return sb.toString()
        }
    }
}
