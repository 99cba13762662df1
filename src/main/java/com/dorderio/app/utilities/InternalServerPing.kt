package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig

/**
 * Our own servers answer: a request to the server's ping address comes back with 200. The outcome
 * is logged (see logPingResult), a timeout also stored.
 */
suspend fun isInternalServerReachable(): Boolean {
    val response = Dorderio.repository.request(ServerConfig.pingUrl(), baseUrl = "", authenticate = false, skipErrorReport = true)
    logPingResult(response)
    return response.code == 200
}
