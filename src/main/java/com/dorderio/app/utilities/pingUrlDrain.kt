/*
 * Drains this connection through the shared drainConnection helper.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.drainConnection
import java.net.HttpURLConnection

suspend fun HttpURLConnection.pingUrlDrain() {
    drainConnection()
}
