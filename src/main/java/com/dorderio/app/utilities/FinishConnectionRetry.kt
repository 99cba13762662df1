/*
 * Calls disconnectSafely when the connection exists and skips the call for null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.disconnectSafely
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.finishRetry() {
    this?.disconnectSafely()
}
