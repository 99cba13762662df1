/*
 * Opens an HTTP connection to the receiver string on the IO dispatcher, sends one request with the
 * given method, and returns the connection paired with its status code. A failed request gives a
 * null code and schedules the connection to close on the app scope.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

suspend inline fun String.pingForExistingLink(
    timeoutSeconds: Int = 10,
    alsoInspectBody: Boolean = true,
    action: String
): Pair<HttpURLConnection?, Int?> = withContext(ioDispatcher) {
    val connection = try {
        // A malformed URL or a non-HTTP scheme gives a null connection, and the status code is
        // then null as well.
        URL(this@pingForExistingLink).openConnection() as? HttpURLConnection
    } catch (e: Exception) {
        null
    }
    val statusCode = try {
        connection?.run {
            // The timeout is given in seconds, so the default of 10 becomes 10000 milliseconds for
            // both the connect and read timeouts.
            connectTimeout = timeoutSeconds * 1000
            readTimeout = timeoutSeconds * 1000
            requestMethod = action
            responseCode
        }
    } catch (e: SocketTimeoutException) {
        Dorderio.appScope.launch { connection?.closeConnection() }
        null
    } catch (e: IOException) {
        Dorderio.appScope.launch { connection?.closeConnection() }
        null
    } catch (e: Exception) {
        Dorderio.appScope.launch { connection?.closeConnection() }
        null
    }

    // The body can only be read later while the connection stays open
    if (!alsoInspectBody)
        Dorderio.appScope.launch { connection?.closeConnection() }

    connection to statusCode
}
