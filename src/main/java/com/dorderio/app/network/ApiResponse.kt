package com.dorderio.app.network

/**
 * The outcome of one call to the server: the parsed body ([result]: a JSONObject, JSONArray,
 * String, number or boolean, or null when there was none or it could not be read) and the HTTP
 * status [code]. Failures never throw; they show up as a status, which is either the server's or
 * a synthetic one from [NetworkErrors] (timeouts, no connection, 999 for anything unexpected).
 */
class ApiResponse<out T>(val result: T?, val code: Int) {

    val status: Int get() = code
    val statusCode: Int get() = code
    val httpStatus: Int get() = code
    val sourceResponseCode: Int get() = code

    val data: T? get() = result
    val body: T? get() = result
    val json: T? get() = result
    val jo: T? get() = result
    val raw: T? get() = result
    val value: T? get() = result

    /** A 2xx status. */
    val success: Boolean get() = code in 200..299
    val isError: Boolean get() = !success

    /** Handled by the server: it answered with a 2xx status. */
    val isHandled: Boolean get() = success

    /** The body of a failed call, null when the call succeeded. */
    val errorResult: T? get() = if (success) null else result

    /** The status of a failed call, null when the call succeeded. */
    val error: Int? get() = if (success) null else code

    val timedOut: Boolean get() = NetworkErrors.isTimeout(code)
    val connectionFailed: Boolean get() = NetworkErrors.isConnectionError(code)
    val isConnectionError: Boolean get() = connectionFailed
    /** The call was cancelled before its answer came back. */
    val canceled: Boolean get() = NetworkErrors.isCanceled(code)
    val isNetworkError: Boolean get() = NetworkErrors.isNetworkError(code)
    val networkError: Boolean get() = isNetworkError

    /** A failure the network layer deals with itself (no connection, a timeout): not worth reporting. */
    val handledError: Boolean get() = isNetworkError

    /** The server could be reached, whatever it answered. */
    val online: Boolean get() = !connectionFailed

    operator fun component1(): T? = result
    operator fun component2(): Int = code

    override fun toString() = "ApiResponse($code, ${NetworkErrors.truncateForLog(result.toString())})"
}
