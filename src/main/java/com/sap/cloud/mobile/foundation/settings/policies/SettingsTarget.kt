package com.sap.cloud.mobile.foundation.settings.policies

/**
 * The level that settings are read for.
 */
enum class SettingsTarget {
    USER,
    APPLICATION,
    DEVICE
}
