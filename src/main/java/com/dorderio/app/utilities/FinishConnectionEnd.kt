/*
 * Calls disconnectSafely on the receiver when it is not null; otherwise does nothing.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.disconnectSafely
import java.net.HttpURLConnection

suspend fun HttpURLConnection?.finishEnd() {
    this?.disconnectSafely()
}
