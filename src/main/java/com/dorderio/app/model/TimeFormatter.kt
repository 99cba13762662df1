package com.dorderio.app.model

import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Formats durations as clock text ("m:ss", "h:mm:ss", with [places] digits of fractions of a
 * second) and reads such text back. The reference times set the layout, so times shown side by
 * side (e.g. a position and the total) share it: hours appear once any of them reaches an hour.
 */
object TimeFormatter {

    fun format(references: LongArray = LongArray(0), time: Long, places: Int = 0): String {
        val longest = maxOf(references.maxOrNull() ?: 0L, time)
        val withHours = longest >= TimeUnit.HOURS.toMillis(1)

        val negative = time < 0
        val ms = Math.abs(time)
        val hours = ms / TimeUnit.HOURS.toMillis(1)
        val minutes = ms / TimeUnit.MINUTES.toMillis(1) % 60
        val seconds = ms / 1000 % 60
        val fraction = ms % 1000

        val sb = StringBuilder()
        if (negative) sb.append('-')
        if (withHours)
            sb.append(hours).append(':').append(minutes.toString().padStart(2, '0'))
        else
            sb.append(ms / TimeUnit.MINUTES.toMillis(1))
        sb.append(':').append(seconds.toString().padStart(2, '0'))

        val digits = places.coerceIn(0, 3)
        if (digits > 0)
            sb.append(DecimalFormatSymbols.getInstance().decimalSeparator)
                .append(fraction.toString().padStart(3, '0').substring(0, digits))

        return sb.toString()
    }

    fun format(reference: Long, places: Int = 0, time: Long): String = format(longArrayOf(reference), time, places)

    fun formatTime(references: LongArray, time: Long): String = format(references, time)

    /** Reads "[[h:]m:]s[.fff]" back; the returned date's time is the duration in ms, null if unreadable. */
    fun parse(text: String): Date? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null

        val negative = trimmed.startsWith('-')
        val parts = trimmed.removePrefix("-").split(':')
        if (parts.size > 3) return null

        val decimal = DecimalFormatSymbols.getInstance().decimalSeparator
        val secondsPart = parts.last().replace(decimal, '.').replace(',', '.')
        val seconds = secondsPart.toDoubleOrNull() ?: return null
        if (seconds < 0) return null

        var ms = Math.round(seconds * 1000)
        val units = listOf(TimeUnit.MINUTES.toMillis(1), TimeUnit.HOURS.toMillis(1))
        parts.dropLast(1).reversed().forEachIndexed { i, part ->
            val value = part.toLongOrNull()?.takeIf { it >= 0 } ?: return null
            ms += value * units[i]
        }

        return Date(if (negative) -ms else ms)
    }
}

fun formatTime(references: LongArray, time: Long): String = TimeFormatter.format(references, time)

fun formatTimecode(references: LongArray, places: Int, time: Long): String = TimeFormatter.format(references, time, places)

fun formatDuration(references: LongArray, time: Long): String = TimeFormatter.format(references, time)
