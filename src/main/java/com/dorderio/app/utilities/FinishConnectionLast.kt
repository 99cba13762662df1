/*
 * Disconnects a non-null receiver via disconnectSafely; for a null receiver nothing happens.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.disconnectSafely
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.finishLast() {
    this?.disconnectSafely()
}
