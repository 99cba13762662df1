/*
 * Pings download links over HTTP to tell whether a file exists or has finished generating, and
 * reports the outcome to callbacks or as suspend results. The existing-link variants make one
 * attempt and map its response code. The generating-link variants run a timed cycle through
 * runPingingCycleFor, and the Context variant repeats that cycle with longer budgets, warning the
 * caller between rounds. PingStatusCache.responseCodes is the shared state: pingUrl writes the
 * last code per url and removes it on failure, and the Context variant reads it to decide whether
 * another round is worthwhile.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getLifecycleScopeFor
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logIfDebug
import com.dorderio.core.util.recordException
import com.dorderio.core.util.unableToInitiateRequest
import com.dorderio.presentations.R
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspends on ioDispatcher and returns whatever pingForExistingLinkStatus gives for one check,
 * with its third argument fixed to false.
 */
suspend fun pingForExistingLink(url: String, maxSeconds: Int = 45, action: String = "Ping") = withContext(ioDispatcher) {
    pingForExistingLinkStatus(url, maxSeconds, false, action)
}

fun pingForExistingLink(
    url: String,
    caller: Any?,
    maxSeconds: Int = 45,
    action: String = "Ping",
    completion: suspend (response: Any?, success: Boolean, notFound: Boolean) -> Unit
) {
    // These holders carry state from the attempt to the result: the attempt block fills in the
    // connection and response code, and the trailing lambda reads them back.
    val connection = Ref.ObjectRef<HttpURLConnection?>()
    val responseCode = Ref.ObjectRef<Int?>()
    val scope = getLifecycleScopeFor(caller)

    scope.launchCatchingAll(block = { pingExistingLinkAttempt(url, maxSeconds, action, connection, responseCode) }) {
        var problem = false
        var notFound = true

        // Example mapping: 200 gives completion(null, true, false). 412, 404 or 403 leave notFound
        // set and give completion(null, false, true). Null, 503 and every other code give no
        // completion call at all, and the last two first record an exception.
        when (responseCode.element) {
            null -> {
                notFound = false
            }
            200 -> {
                problem = true
                notFound = false
            }
            HttpURLConnection.HTTP_PRECON_FAILED /* 412 */ -> {}
            HttpURLConnection.HTTP_NOT_FOUND, 404 -> {}
            HttpURLConnection.HTTP_FORBIDDEN, 403 -> {}
            503 -> {
                notFound = false
                IllegalStateException("Multi returned a 503 response when checking for file: " +
                        "\nlink: ${url.hideUrl()}" +
                        "\ncaller: $caller" +
                        "\norigin: $action" +
                        "\nconnection: " + (connection as Ref.ObjectRef<HttpURLConnection?>).element?.toString()).recordException()
            }
            else -> {
                notFound = false
                Exception("Network error pinging for existing file:" +
                        "\nlink: ${url.hideUrl()}" +
                        "\ncaller: $caller" +
                        "\norigin: $action" +
                        "\nconnection: " + (connection as Ref.ObjectRef<HttpURLConnection?>).element?.toString() +
                        "\nresponseCode: " + (responseCode as Ref.ObjectRef<Int?>).element).recordException()
            }
        }

        if (problem)
            scope.launch { completion(null, true, false) }
        else if (notFound)
            scope.launch { completion(null, false, true) }

        // The close is launched on Dorderio.appScope rather than the caller's scope, so it does
        // not depend on the caller's scope still being active.
        Dorderio.appScope.launch { connection.element?.closeConnection() }
    }
}

/**
 * Pings a link that should already exist (as [ping]) in [caller]'s scope and hands the open
 * connection and the response code (null when nothing answered) to [onResponse]. When
 * [onResponse] answers true it has taken the connection over (e.g. to read the file from it);
 * on false the connection is closed here. [tag] names the caller in the log.
 */
fun pingForExistingLink(
    url: String,
    caller: Any?,
    maxSeconds: Int = 45,
    tag: String,
    onResponse: suspend (connection: HttpURLConnection?, code: Int?) -> Boolean
) {
    val scope = getLifecycleScopeFor(caller)
    scope.launch {
        val (connection, code) = ping(url, maxSeconds, tag)
        // onResponse owns the connection only once it returns true. A throw before then closes the
        // connection here and rethrows, so the scope still sees the failure.
        val keepsConnection = try {
            onResponse(connection, code)
        } catch (e: Throwable) {
            connection?.closeConnection()
            throw e
        }
        if (!keepsConnection)
            connection?.closeConnection()
    }
}

/**
 * Runs the cycle on ioDispatcher starting at iteration 1, with a 2.5-second wait per iteration and
 * the start time taken now. keepPinging is adapted so it runs with caller as its receiver. A null
 * cycle result is returned as null and skips the end log.
 */
suspend fun <T : Any?> pingForLinkThatIsGenerating(
    caller: T, url: String, maxSecondsPerTry: Int,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean
): Boolean? {
    logIfDebug { "pingForLinkThatIsGenerating ${url.hideUrl()} START" }

    val result = withContext(ioDispatcher) {
        runPingingCycleFor(
            iteration = 1,
            timeoutSeconds = maxSecondsPerTry,
            waitPerIteration = 2.5f,
            startTime = System.currentTimeMillis(),
            url = url,
            keepPinging = { _, maxSeconds -> caller.keepPinging(maxSeconds) },
            receiver = caller
        )
    }

    if (result == null)
        return null
    logIfDebug { "pingForLinkThatIsGenerating ${url.hideUrl()} ${if (result) "SUCCESS" else "FAILED"}" }
    return result
}

/**
 * Pings up to four times with growing timeouts, reporting connection trouble between attempts.
 */
fun <T : Context> pingForLinkThatIsGenerating(
    url: String, caller: T, timeoutSeconds: Int,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    onConnectionTrouble: suspend T.(stringRes: Int) -> Unit,
    completion: suspend T.(success: Boolean, linkIsValid: Boolean) -> Unit
) {
    launchOnMain(getLifecycleScope(caller)) {
        // A null from any round ends the coroutine here, with no completion and no trouble
        // callback.
        var success = pingForLinkThatIsGenerating(caller, url, timeoutSeconds, keepPinging) ?: return@launchOnMain
        // After a failed round, a cached code means the server answered with some status, so
        // another round is tried. No entry means no code was recorded, and the link is reported as
        // invalid.
        var code = PingStatusCache.responseCodes[url]

        if (success) {
            completion(caller, true, true)
        } else if (code == null) {
            completion(caller, false, false)
        }
        else {
            if (code == HttpURLConnection.HTTP_FORBIDDEN)
                Exception("S3 download ping still returned $code after $timeoutSeconds seconds").recordException()

            onConnectionTrouble(caller, R.string.our_servers_are_busy_etc)

            success = pingForLinkThatIsGenerating(caller, url, timeoutSeconds, keepPinging) ?: return@launchOnMain

            if (success) {
                completion(caller, true, true)
            } else if (!PingStatusCache.responseCodes.containsKey(url)) {
                completion(caller, false, false)
            } else {
                onConnectionTrouble(caller, R.string.our_servers_are_very_busy_etc)

                // Example with timeoutSeconds = 45: the four rounds get 45, 45, 90 and 90 seconds
                // per try.
                success = pingForLinkThatIsGenerating(caller, url, timeoutSeconds * 2, keepPinging) ?: return@launchOnMain

                if (success) {
                    completion(caller, true, true)
                } else if (!PingStatusCache.responseCodes.containsKey(url)) {
                    completion(caller, false, false)
                } else {
                    onConnectionTrouble(caller, R.string.our_servers_are_extremely_busy_etc)

                    success = pingForLinkThatIsGenerating(caller, url, timeoutSeconds * 2, keepPinging) ?: return@launchOnMain

                    code = PingStatusCache.responseCodes[url]
                    if (code == HttpURLConnection.HTTP_FORBIDDEN)
                        Exception("MAJOR SERVER PROBLEM: S3 download ping still returned 403 after ${timeoutSeconds / 10} minutes for $url").recordException()
                    // linkIsValid is true on success or when the last round still left a cached
                    // code, so a server that answers but is busy is not reported as a broken link.
                    completion(caller, success, success || code != null)
                }
            }
        }
    }
}

fun <T : Any?> pingForLinkThatIsGenerating(
    url: String, caller: T, timeoutSeconds: Int = 45,
    keepPinging: suspend T.(maxSeconds: String) -> Boolean,
    completion: suspend T.(success: Boolean) -> Unit
) {
    launchOnMain(getLifecycleScopeFor(caller)) {
        // Completion is skipped when the cycle returns null.
        pingForLinkThatIsGenerating(caller, url, timeoutSeconds, keepPinging)?.let { completion(caller, it) }
    }
}

/**
 * Opens a connection for url and returns true only when its response code is 200. No connection,
 * an exception or any other code gives false.
 */
suspend fun pingUrl(url: String) =
    withContext(ioDispatcher) { pingUrlConnectionBlock(url, null) }.first?.let { connection ->
        withContext(ioDispatcher) {
            try {
                connection.responseCode.also {
                    // The code is cached before anything else, so the round logic above can tell a
                    // server that answered from a request that failed.
                    PingStatusCache.responseCodes[url] = it

                    // The range is 400 through 500, plus 503. For example, 404 and 500 are logged
                    // with the S3 request ids, while 502 is not.
                    if (it in HttpURLConnection.HTTP_BAD_REQUEST .. HttpURLConnection.HTTP_INTERNAL_ERROR ||
                        it == HttpURLConnection.HTTP_UNAVAILABLE) {
                        val amazonRequestIds = connection.headerFields["x-amz-request-id"]
                        val amazonRequestId2 = connection.headerFields["x-amz-id-2"]

                        if (amazonRequestIds != null)
                            logIfDebug { "S3 ping $it, x-amz-request-id=$amazonRequestIds, x-amz-id-2=$amazonRequestId2" }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not swallowed as a failed ping.
                throw e
            } catch (e: IOException) {
                // Only connection-type IOExceptions mark the url as failed in NetworkErrors, but
                // the cache entry is dropped for every IOException.
                if (NetworkErrors.isConnectionFailure(NetworkErrors.errorTypeOf(e)))
                    NetworkErrors.registerFailedUrl(url)

                e.logIfDebug()

                PingStatusCache.responseCodes.remove(url)

                null
            } catch (t: Throwable) {
                t.unableToInitiateRequest()

                PingStatusCache.responseCodes.remove(url)

                null
            } finally {
                // Disconnecting directly here so it also happens when the caller is cancelled.
                connection.disconnect()
            }
        }.let { it == HttpURLConnection.HTTP_OK }
    } ?: false

/**
 * Returns the result of pingUrlConnectionBlock as it is, without reading the code or
 * disconnecting, so closing the connection is left to the caller.
 */
suspend fun pingUrlConnection(link: String) =
    withContext(ioDispatcher) { pingUrlConnectionBlock(link, null) }
