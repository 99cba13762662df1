/*
 * Runs the string ping inside a lifecycle scope and, once it finishes, passes the connection and
 * status code to a suspending completion in that same scope. Two local variables carry the results
 * from the ping coroutine to its completion handler. The connection is closed on the app scope if
 * the ping fails, the scope is no longer active, or the completion throws.
 */
package com.dorderio.app.utilities

import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.Dorderio
import com.dorderio.core.util.closeConnection
import com.dorderio.core.util.launchCatchingAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.HttpURLConnection

fun pingForExistingLink(
    scope: LifecycleCoroutineScope,
    caller: Any?,
    url: String,
    timeoutSeconds: Int = 10,
    action: String,
    completion: suspend (
        caller: Any?,
        connection: HttpURLConnection?,
        response: Int?
    ) -> Boolean
) {
    var connection: HttpURLConnection? = null
    var statusCode: Int? = null
    scope.launch {
        // Body inspection is left at its default of on, so the returned connection stays open for
        // the completion to use.
        val (c, sc) = url.pingForExistingLink(timeoutSeconds, action = action)
        connection = c
        statusCode = sc
    }.invokeOnCompletion { e ->
        if (scope.isActive && e == null) {
            scope.launchCatchingAll(block = {
                // The connection is only kept open when the completion accepts it
                if (!completion(caller, connection, statusCode))
                    connection?.closeConnection()
            }) { error ->
                if (error != null)
                    Dorderio.appScope.launch { connection?.closeConnection() }
            }
        } else {
            // Nobody is left to use the connection
            Dorderio.appScope.launch { connection?.closeConnection() }
        }
    }
}
