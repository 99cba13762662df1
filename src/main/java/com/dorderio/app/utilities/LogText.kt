package com.dorderio.app.utilities

import com.dorderio.app.network.NetworkErrors

/** The text as it goes into a log or a crash report: cut at the log's length limit (see NetworkErrors.truncateForLog). */
fun String.toLogString(): String = NetworkErrors.truncateForLog(this)

/** The same cut, in the call form the services and payment screens use: sanitizeForLog(text). */
fun sanitizeForLog(text: String?): String = NetworkErrors.truncateForLog(text)

/**
 * A server's message as text to show the user: markup is read as HTML and dropped, surrounding
 * blanks trimmed (GUESS: the AI backend's error details may come as HTML).
 */
fun toDisplayText(message: String): String =
    androidx.core.text.HtmlCompat.fromHtml(message, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

