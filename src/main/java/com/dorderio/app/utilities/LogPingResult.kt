/*
 * Logs the result of pinging the configured server URL. On timeout, it saves the current time in
 * preferences. It takes no callback.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.save
import com.dorderio.core.util.toLoggableUrl

fun logPingResult(response: ApiResponse<*>) {
    Logger.w("${ServerConfig.pingUrl().toLoggableUrl()} ping ${response.code}: ${if (response.code == 200) "success" else NetworkErrors.describe(response.error)}")

    if (response.timedOut)
        // This key differs from the external ping's key, so the two timeouts are stored
        // separately.
        with (Prefs(null)) { save("prefsKeyLastWeBrandTimeout", System.currentTimeMillis()) }
}
