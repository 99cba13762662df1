package com.dorderio.core.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * One line per record of the app's log file: time, level and message, then the stack trace of a
 * recorded throwable.
 */
class LogFormatter : Formatter() {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun format(record: LogRecord): String {
        val time = synchronized(dateFormat) { dateFormat.format(Date(record.millis)) }
        val line = StringBuilder()
            .append(time).append(' ')
            .append(record.level.name).append(' ')
            .append(formatMessage(record))
            .append('\n')

        record.thrown?.let { line.append(it.stackTraceString).append('\n') }

        return line.toString()
    }
}
