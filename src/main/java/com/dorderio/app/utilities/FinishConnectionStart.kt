/*
 * Disconnects the receiver using disconnectSafely, and does nothing when the receiver is null.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.disconnectSafely
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.finishStart() {
    this?.disconnectSafely()
}
