package com.sap.cloud.mobile.foundation.logging

import android.app.Application
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import java.io.File

/**
 * The rolling file appender of the logging service; it makes sure the log file's folder exists
 * before it starts writing.
 */
internal class SAPRollingFileAppender(private val application: Application) : RollingFileAppender<ILoggingEvent>() {
    override fun start() {
        val folder = file?.let { File(it).parentFile } ?: application.filesDir
        if (!folder.exists()) {
            folder.mkdirs()
        }
        super.start()
    }
}
