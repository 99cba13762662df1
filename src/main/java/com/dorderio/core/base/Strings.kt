/*
 * Gives many names for reading a string or plurals resource, all routed to the Int extensions
 * getString and getQuantityString. It also formats numbers in the resources' locale and checks the
 * API level. Formatting variants first pass their arguments through toNonNull, so a null argument
 * is printed as "null" rather than reaching the formatter as null. currentLocale falls back to the
 * device default when no app context is available, so numbers formatted then follow the device
 * locale.
 */
package com.dorderio.core.base

import android.os.Build
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import java.text.NumberFormat
import java.util.Locale

// STRING RESOURCES ===================
// All of these read the localised text resources that setup() and updateResources() keep.

fun getTextResource(@StringRes id: Int): String = id.getString()

/**
 * Renamed for the JVM because this extension and the top-level getTextResource(id) would both
 * compile to a static getTextResource(int) in the same class.
 */
@JvmName("getTextResourceExt")
fun @receiver:StringRes Int.getTextResource(): String = getString()

fun string(@StringRes id: Int): String = id.getString()

/**
 * A call with no format arguments resolves to the one-argument string(id) above, since Kotlin
 * prefers the non-vararg overload.
 */
fun string(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun resString(@StringRes id: Int): String = id.getString()

fun stringOf(@StringRes id: Int): String = id.getString()

fun textResource(@StringRes id: Int): String = id.getString()

/**
 * The getter would otherwise be named getTextResource(int) on the JVM and clash with the two
 * functions above.
 */
@get:JvmName("textResourceValue")
val @receiver:StringRes Int.textResource: String get() = getString()

val @receiver:StringRes Int.textRes: String get() = getString()

val @receiver:StringRes Int.res: String get() = getString()

fun @receiver:StringRes Int.getText(): String = getString()

fun @receiver:StringRes Int.texts(): String = getString()

/** The text of this string resource, or an empty string for the id 0. */
fun @receiver:StringRes Int.enn(): String = if (this != 0) getString() else ""

fun getStringResource(@StringRes id: Int): String = id.getString()

/**
 * Calls that pass arguments pick the vararg overload below instead.
 */
fun getString(@StringRes id: Int): String = id.getString()

fun getString(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

/**
 * Nulls in formatArgs become "null" before the text for quantity is looked up and filled.
 */
fun getQuantityString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

fun resourceString(@StringRes id: Int): String = id.getString()

fun getStringRes(@StringRes id: Int): String = id.getString()

fun stringRes(@StringRes id: Int): String = id.getString()

fun stringResource(@StringRes id: Int): String = id.getString()

fun str(@StringRes id: Int): String = id.getString()

fun loadString(@StringRes id: Int): String = id.getString()

fun localizedString(@StringRes id: Int): String = id.getString()

fun tr(@StringRes id: Int): String = id.getString()

// FORMATTED STRINGS ==================

/** Null arguments are formatted as "null", as String.format does. */
private fun Array<out Any?>.toNonNull(): Array<Any> = Array(size) { this[it] ?: "null" }

/**
 * This and the variants below are the same call under other names; each converts nulls exactly
 * once.
 */
fun formatString(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun getFormattedString(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formattedString(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formatTextResource(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun getFormattedTextResource(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formatStr(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formatStringOf(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formatStringRes(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formatStringResource(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun formattedStringOf(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun loadFormattedString(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun localizedFormat(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun trFormat(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

fun resFormat(@StringRes id: Int, vararg formatArgs: Any?): String = id.getString(*formatArgs.toNonNull())

/** This string resource formatted with [formatArgs]. */
fun @receiver:StringRes Int.format(vararg formatArgs: Any?): String = getString(*formatArgs.toNonNull())

// PLURALS ============================
// The quantity is also the first format argument (see getQuantityString).

fun pluralString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

/**
 * Same as pluralString; a null argument is formatted as "null".
 */
fun quantityString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

fun resPlural(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

fun resPlurals(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

fun pluralsString(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

fun localizedPlural(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any?): String =
    id.getQuantityString(quantity, *formatArgs.toNonNull())

// NUMBERS ============================

/** The locale of the text resources, the default locale before setup. */
fun currentLocale(): Locale = appContextOrNull?.resources?.configuration?.locales?.get(0) ?: Locale.getDefault()

/**
 * Uses the integer format of the resources' locale, so grouping follows the language: 12345 gives
 * "12,345" for Locale.US and "12.345" for Locale.GERMANY.
 */
fun localizedNumber(number: Int): String = NumberFormat.getIntegerInstance(currentLocale()).format(number)

fun formatInteger(number: Int): String = localizedNumber(number)

fun Int.toLocalizedString(): String = localizedNumber(this)

/** "7" becomes "07"; longer numbers and other text are returned as they are. */
fun String.plusLeadingZeroIfNeeded(): String = if (length == 1 && this[0].isDigit()) "0$this" else this

// SYSTEM TEXT ========================

/** Notifications show the app's name in their header from Android 7 on. */
fun notificationsShowAppName(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

/**
 * True on API 24 and later, false below.
 */
fun hasSystemAppTitle(): Boolean = notificationsShowAppName()

fun @receiver:StringRes Int.toText(): String = getString()

/**
 * Forwards to formatString, which does the null conversion, so the arguments are spread here
 * unchanged.
 */
fun formatOf(@StringRes id: Int, vararg formatArgs: Any?): String = formatString(id, *formatArgs)
