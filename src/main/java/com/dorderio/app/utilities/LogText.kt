package com.dorderio.app.utilities

import com.dorderio.app.network.NetworkErrors

/** Keys whose values are secrets: tokens, passwords, hashes, keys, cookies. */
private val secretValuePattern = Regex(
    "(\"?[A-Za-z_]*(?:token|password|passwd|hash|secret|api_?key|authorization|cookie)[A-Za-z_]*\"?\\s*[:=]\\s*)(\"[^\"]*\"|[^,;&}\\s]+)",
    RegexOption.IGNORE_CASE
)

/**
 * [text] made fit for a log: the values of secret keys (tokens, passwords, hashes, keys, cookies)
 * become "***", and the text is shortened to the log limit (see NetworkErrors.truncateForLog).
 */
fun sanitizeForLog(text: String?): String =
    NetworkErrors.truncateForLog(text?.replace(secretValuePattern) { it.groupValues[1] + "\"***\"" })
