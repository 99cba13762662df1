/*
 * Checks whether a URL answers by opening an HttpURLConnection on the IO dispatcher and reading
 * its response code afterwards. An S3 host may be replaced through a preference first. The request
 * uses HEAD unless the last path segment carries a query with '='. Any exception is turned into a
 * code, and recoverable codes are reported. The connection is returned only when
 * keepConnectionOpen is set and the response code was read; every other connection is drained in
 * the background.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.code
import com.dorderio.app.network.isRecoverable
import com.dorderio.app.network.reportUrl
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.drainConnection
import com.dorderio.core.util.ioDispatcher
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("NAME_SHADOWING")
suspend fun pingForExistingLinkStatus(url: String, timeoutSeconds: Int, keepConnectionOpen: Boolean, action: String): Pair<HttpURLConnection?, Int?> {
    Logger2.logDebug("pingForExistingLink ${url.hideUrl()} START")

    val timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())

    val (connection, pingCode) = withContext(ioDispatcher) {
        var connection: HttpURLConnection? = null
        try {
            // Every occurrence of the host substring is replaced by the stored preference, falling
            // back to the regional host when it is unset.
            val processedUrl = url.replace("s3.amazonaws.com", Prefs.preferences(null).getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!)
            connection = URL(processedUrl).openConnection() as HttpURLConnection
            // With no '/', the whole URL is tested. For example, "a/file?x=1" keeps GET, while
            // "a/file?" and "a/file" switch to HEAD.
            url.substringAfterLast('/', url).let {
                // URLs with query parameters keep the default GET method
                if ('?' !in it || '=' !in it.substringAfterLast('?', it))
                    connection.requestMethod = "HEAD"
            }
            connection.connectTimeout = timeoutMillis.toInt()
            connection.readTimeout = timeoutMillis.toInt()
            // Opening does not send the request, so there is no code yet; it is read below.
            connection to null
        } catch (e: CancellationException) {
            launch { connection?.drainConnection() }
            throw e
        } catch (e: IOException) {
            // The drain is launched as a child of the withContext scope, so withContext waits for
            // it to finish before returning.
            launch { connection?.drainConnection() }

            val code = e.code

            if (code.isRecoverable)
                reportUrl(url)

            Logger2.logException(e)
            null to code
        } catch (t: Throwable) {
            launch { connection?.drainConnection() }

            Logger2.logThrowable(t)
            null to null
        }
    }

    var code = pingCode
    // Only handed back to the caller when it asked to keep the connection open
    var openConnection: HttpURLConnection? = null

    if (connection != null) {
        try {
            // Reading responseCode is what actually performs the request and can throw here.
            code = connection.responseCode
            openConnection = connection
        } catch (e: CancellationException) {
            // Launched on appScope so the drain is not tied to the caller's coroutine, which is
            // being cancelled.
            Dorderio.appScope.launch { connection.drainConnection() }
            throw e
        } catch (e: IOException) {
            Dorderio.appScope.launch { connection.drainConnection() }

            val c = e.code

            if (c.isRecoverable)
                reportUrl(url)

            Logger2.logException(e)
            code = c
        } catch (t: Throwable) {
            Dorderio.appScope.launch { connection.drainConnection() }
            Logger2.logThrowable(t)
            code = null
        }
    }

    // The connection is drained even after a successful read when the caller did not ask to keep
    // it.
    if (!keepConnectionOpen) {
        Dorderio.appScope.launch { connection?.drainConnection() }
        openConnection = null
    }

    // A null code, from an unexpected throwable, is logged as a failure too.
    if (code != 200)
        Logger2.logDebug("$action failed for ${url.hideUrl()}: $code")

    return openConnection to code
}
