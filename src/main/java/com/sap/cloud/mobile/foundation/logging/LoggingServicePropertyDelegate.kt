package com.sap.cloud.mobile.foundation.logging

import kotlin.reflect.KProperty

/**
 *  Property delegate that reconfigures logging service when property value changes.
 *
 *  @property service which carries the logging properties.
 *  @property value backed property.
 */
internal class LoggingServicePropertyDelegate<T>(private val service: LoggingService, private var value: T) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) {
        // A null current value always triggers a reconfigure, even when newValue is also null.
        if (value == null || value != newValue) {
            value = newValue
            // Before initialization, the value is only stored and takes effect on the first
            // configure.
            if (service.isApplicationInitialized()) service.configureLogging()
        }
    }
}
