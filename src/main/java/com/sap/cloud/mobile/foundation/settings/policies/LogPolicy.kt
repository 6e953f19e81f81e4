package com.sap.cloud.mobile.foundation.settings.policies

import ch.qos.logback.classic.Level
import com.sap.cloud.mobile.foundation.common.SDKUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The log settings: whether logs are kept, the level, how long entries count (days) and the size
 * (MB) and number of the log files.
 */
@Serializable
data class LogPolicy(
    @SerialName("logEnabled")
    val enabled: Boolean = true,
    val logLevel: String = Level.WARN.levelStr,
    @SerialName("logEntryExpiry")
    val entryExpiry: Long = 60,
    @SerialName("logMaxFileSize")
    val maxFileSize: Int = 1,
    @SerialName("logMaxFileNum")
    val maxFileNumber: Int = 2
) : PredefinedPolicy() {
    override fun toString(): String = SDKUtils.getJson().encodeToString(serializer(), this)

    override fun toStringWithDefaultValues(): String = Json { encodeDefaults = true }.encodeToString(serializer(), this)

    companion object {
        /**
         * Returns the logback level of [policy]; "NONE" turns logging off, an unknown name gives WARN.
         */
        @JvmStatic
        fun getLogLevel(policy: LogPolicy): Level =
            if (policy.logLevel.equals("NONE", true)) Level.OFF else Level.toLevel(policy.logLevel, Level.WARN)
    }
}
