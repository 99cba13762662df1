package com.dorderio.app.utilities

import com.dorderio.app.network.NetworkErrors

/** The text as it goes into a log or a crash report: cut at the log's length limit (see NetworkErrors.truncateForLog). */
fun String.toLogString(): String = NetworkErrors.truncateForLog(this)
