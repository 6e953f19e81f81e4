package com.sap.cloud.mobile.fiori.onboarding

/**
 * An onboarding screen that is set up from its settings.
 */
interface BaseScreen<T> {
    /**
     * Applies the settings to the screen's views.
     */
    fun initialize(settings: T)
}
