/*
 * Logs the outcome of a ping to an external URL, saves the time of any timeout in preferences and
 * reports success to an optional callback.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.save
import com.dorderio.core.util.toLoggableUrl

fun logExternalPingResult(response: ApiResponse<*>, externalPingUrl: String, callback: ((Boolean) -> Unit)? = null) {
    // Only code 200 is logged as success; any other code is logged with a description of the
    // error.
    Logger.w("${externalPingUrl.toLoggableUrl()} ping ${response.code}: ${if (response.code == 200) "success" else NetworkErrors.describe(response.error)}")

    if (response.timedOut)
        with (Prefs(null)) { save("prefsKeyLastExternalTimeout", System.currentTimeMillis()) }

    // Success here means any code below 300. A 204 is reported as true even though it was logged
    // with an error description.
    callback?.invoke(response.code < 300)
}
