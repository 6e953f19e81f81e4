/*
 * Collects passport values, defaulting to action HTTP_Request, type TRACELIB and the
 * PassportManager component name read when the builder is created; build then creates the
 * Passport.
 */
package com.sap.cloud.mobile.foundation.networking

/**
 * Builds a [Passport] for metering, with the action and components set.
 */
class MeteringPassportBuilder {
    private var action = "HTTP_Request"
    private var componentName = PassportManager.componentName
    private var componentType = ComponentType.TRACELIB
    private var prevComponentName: String? = null

    fun setAction(action: String) = apply { this.action = action }
    fun setComponentName(componentName: String) = apply { this.componentName = componentName }
    fun setComponentType(componentType: ComponentType) = apply { this.componentType = componentType }
    fun setPrevComponentName(prevComponentName: String) = apply { this.prevComponentName = prevComponentName }

    /**
     * Without a previous component name, componentName is copied: calling only
     * setComponentName("x") gives x for both.
     */
    fun build(): Passport = Passport(
        componentName = componentName,
        action = action,
        prevComponentName = prevComponentName ?: componentName,
        componentType = componentType
    )
}
