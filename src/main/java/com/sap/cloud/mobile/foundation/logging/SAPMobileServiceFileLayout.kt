/*
 * Formats each logback event as one text row of '#'-separated fields: timestamp, level,
 * correlation ID, logger name, thread name, and message plus any stack trace, closed by '#' and a
 * newline. doLayout writes the fields in that fixed order. Logger name, thread name, message and
 * stack trace pass through replaceInvalidChars so that '#' or line breaks inside them cannot split
 * fields or rows.
 */
package com.sap.cloud.mobile.foundation.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.ThrowableProxyUtil
import ch.qos.logback.core.LayoutBase
import org.slf4j.MDC
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Produces logs in SAP Mobile Service log file format as a layout service.
 */
internal class SAPMobileServiceFileLayout : LayoutBase<ILoggingEvent>() {
    /**
     * Millisecond timestamp with zone offset, using a fixed English locale so the output does not
     * follow the device default locale.
     */
    private val logDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH)


    override fun doLayout(event: ILoggingEvent): String {
        val row = StringBuilder(128)
        row.append('#').append(logDateFormat.format(event.timeStamp)).append('#')
        // Syntax: #timestamp#severity#correlationId#category#thread#message#stacktrace#
        val logLevel = event.level.toString()
        if (logLevel == "TRACE") {
            // "TRACE" level is written as "#timestamp#PATH#..."
            row.append("PATH#")
        } else {
            // Every level except TRACE is written under its own name, for example "INFO#".
            row.append(event.level).append('#')
        }
        // A missing or blank correlation ID still writes an empty field, so the column count stays
        // the same; this value is not escaped.
        MDC.get(CORRELATION_ID_HEADER_NAME)?.let {
            if (it.trim { ch -> ch <= ' ' }.isNotEmpty()) {
                row.append(it).append('#')
            } else {
                row.append('#')
            }
        } ?: row.append('#')
        row.append(replaceInvalidChars(event.loggerName)).append('#')
        row.append(replaceInvalidChars(event.threadName)).append('#')
        val message = event.formattedMessage
        row.append(replaceInvalidChars(message))
        val throwableProxy = event.throwableProxy
        if (throwableProxy != null) {
            if (message.trim { ch -> ch <= ' ' }.isNotEmpty()) {
                row.append("\\u000D")
            }
            // The multi-line stack trace is escaped so it stays inside the single message field.
            val s = ThrowableProxyUtil.asString(throwableProxy)
            row.append(replaceInvalidChars(s))
        }
        row.append('#').append('\n')
        return row.toString()
    }

    /**
     * Escape '#', '\n', and '\r' as '\\u0023', '\\n', and '\\r'.
     *
     * @param value the original unicode string to escape.
     * @return the escaped string.
     */
    private fun replaceInvalidChars(value: String): String {
        // Smallest index of '#', '\n' or '\r', with -1 mapped to Int.MAX_VALUE so a missing
        // character never wins; for "a\nb#" this gives 1.
        val firstOccurrence = value.indexOf('#').let { if (it == -1) Int.MAX_VALUE else it }.coerceAtMost(
            value.indexOf('\n').let { if (it == -1) Int.MAX_VALUE else it }
        ).coerceAtMost(
            value.indexOf('\r').let { if (it == -1) Int.MAX_VALUE else it })
        if (firstOccurrence == Int.MAX_VALUE) {
            // fast path for no occurrence Char.code(10, 13, 35)
            return value
        }
        val size = value.length
        val builder1 = StringBuilder(size * 2)
        // copy the unchanged prefix before the first escaped character
        if (firstOccurrence > 0) {
            builder1.appendRange(value, 0, firstOccurrence)
        }
        for (i in firstOccurrence until size) {
            val ch = value[i]
            when (ch) {
                '#' -> {
                    builder1.append("\\u0023")
                }

                '\n' -> {
                    builder1.append("\\n")
                }

                '\r' -> {
                    builder1.append("\\r")
                }

                else -> builder1.append(ch)
            }
        }
        return builder1.toString()
    }

    private companion object {
        /**
         * Header name for correlation ID.
         */
        private const val CORRELATION_ID_HEADER_NAME = "X-SAP-CorrelationID"
    }
}
