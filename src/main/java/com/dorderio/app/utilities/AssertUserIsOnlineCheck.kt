/*
 * Reports connectivity to the callback: true only when not timed out and online, otherwise it
 * shows a connection alert with a retry action and reports false.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R

suspend fun assertUserIsOnlineCheck(timedOut: Boolean, activity: Activity, callback: (Boolean) -> Unit, retry: () -> Unit) {
    // A timeout counts as offline even when the device is online.
    if (!timedOut && activity.isOnline()) {
        Logger2.d("Online check: ONLINE")
        callback(true)
    } else {
        Logger2.d("Online check: OFFLINE")

        activity.alertCompat(R.string.please_check_your_connection, null) {
            d(R.string.retry) { retry() }
        }.showCompat()

        callback(false)
    }
}
