package com.dorderio.app.network

import java.io.IOException

/*
 * Network failures in the call form the callers use; the rules live in NetworkErrors.
 */

fun isConnectionError(code: Int) = NetworkErrors.isConnectionError(code)

fun isConnectionErrorCode(code: Int) = NetworkErrors.isConnectionError(code)

/** The status code an I/O failure stands for (timeout, no connection ...). */
val IOException.code: Int get() = NetworkErrors.errorCodeFor(this)

/** A failure that may pass when the request is made again: no answer, a timeout or a 5xx. */
val Int.isRecoverable: Boolean get() = this != NetworkErrors.CODE_CANCELED && (NetworkErrors.isNetworkError(this) || this in 500..599)

val ApiResponse<*>.isRecoverable: Boolean get() = code.isRecoverable

/** A server result or status, described for a log line. */
fun errorDescription(result: Any?) = NetworkErrors.describe(result)

fun describeResult(result: Any?) = NetworkErrors.describe(result)

/** The server's message in a result, else the result itself, for a log line. */
fun readableError(result: Any?) = NetworkErrors.message(result)

fun getMessage(result: Any?) = NetworkErrors.message(result)

fun errorReason(result: Any?) = NetworkErrors.message(result)

/** A value shortened for a log line. */
fun toLoggableString(value: Any?) = NetworkErrors.toLogString(value)
