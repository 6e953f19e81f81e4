package com.sap.cloud.mobile.foundation.settings.policies

/**
 * Marks a class that holds application-defined settings read with the custom settings service.
 */
interface CustomSettingsEntity
