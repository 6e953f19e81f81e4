package com.sap.cloud.mobile.foundation.crash

import android.app.Application
import org.slf4j.LoggerFactory

/**
 * Records an uncaught exception with [CrashUtil.save], then hands it to the handler that was there
 * before, which ends the process as usual.
 */
class CrashHandler(private val application: Application) : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * Makes this the default handler of the process; registering twice has no further effect.
     */
    fun register() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current is CrashHandler) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            CrashUtil.save(application, thread, throwable)
        } catch (e: Exception) {
            logger.error("Failed to save the crash report", e)
        }
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CrashHandler::class.java)
    }
}
