/*
 * Disconnects the receiver through disconnectSafely; a null receiver makes this call do nothing.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.disconnectSafely
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.finish() {
    this?.disconnectSafely()
}
