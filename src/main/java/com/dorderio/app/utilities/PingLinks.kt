package com.dorderio.app.utilities

import com.dorderio.core.util.logIfDebug
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/*
 * The pieces the link pings (Ping.kt) are made of.
 */

/** How long a ping waits to connect and to read, when the caller gives no time. */
private const val DEFAULT_PING_TIMEOUT_SECONDS = 45

/**
 * A GET connection to [url], set up but not sent yet (reading its response code sends it), with
 * [timeoutSeconds] to connect and to read; redirects are followed. The second value is the
 * failure that kept the connection from being opened.
 */
fun pingUrlConnectionBlock(url: String, timeoutSeconds: Int?): Pair<HttpURLConnection?, IOException?> = try {
    val timeoutMs = (timeoutSeconds ?: DEFAULT_PING_TIMEOUT_SECONDS) * 1000
    (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        instanceFollowRedirects = true
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
    } to null
} catch (e: IOException) {
    e.logIfDebug()
    null to e
}

/**
 * One ping of a link that should already exist: the open connection goes into [connection] (the
 * caller closes it) and the response code into [responseCode], both null when nothing answered.
 */
suspend fun pingExistingLinkAttempt(
    url: String,
    maxSeconds: Int,
    callLogMessage: String,
    connection: Ref.ObjectRef<HttpURLConnection?>,
    responseCode: Ref.ObjectRef<Int?>
) {
    val (openConnection, code) = url.pingForExistingLink(maxSeconds, true, callLogMessage)
    connection.element = openConnection
    responseCode.element = code
}

/** The file at this URL is there: the server answers the ping with 200. */
suspend fun String.staticExists(): Boolean = pingUrl(this)

/**
 * One ping of a link that should already exist (see [pingForExistingLink]): the connection, closed
 * again, and the response code, null when nothing answered. [tag] names the caller in the log.
 */
suspend fun ping(url: String, maxSeconds: Int = DEFAULT_PING_TIMEOUT_SECONDS, tag: String = "Ping"): Pair<HttpURLConnection?, Int?> =
    pingForExistingLink(url, maxSeconds, tag)

/**
 * Pings a link that is still being generated until it is there (see pingForLinkThatIsGenerating);
 * [completion] runs on [caller] with the outcome. [keepPinging] can stop the pinging early.
 */
fun <T : Any?> ping(
    url: String,
    caller: T,
    timeoutSeconds: Int = DEFAULT_PING_TIMEOUT_SECONDS,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean = { true },
    completion: suspend T.(success: Boolean) -> Unit
) = pingForLinkThatIsGenerating(url, caller, timeoutSeconds, keepPinging, completion)
