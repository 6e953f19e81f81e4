package com.sap.cloud.mobile.foundation.logging

import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import java.io.File

/**
 * Fixed window rolling that asks [onWindowFull] before a rollover would drop the oldest file: it
 * returns true to let the file be dropped, or false after it scheduled an upload that takes the
 * files. The rollover itself always happens, so the active file never grows past its limit.
 */
internal class SDKFixedWindowRollingPolicy(private val onWindowFull: () -> Boolean) : FixedWindowRollingPolicy() {
    override fun rollover() {
        val oldest = File(fileNamePattern.replace("%i", maxIndex.toString()))
        if (oldest.exists() && !onWindowFull()) {
            addInfo("Upload scheduled before the oldest log file ${oldest.name} is rolled out")
        }
        super.rollover()
    }
}
