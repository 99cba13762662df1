/*
 * Passes a received push's data to Dorderio.onNotificationOpened with a closing-activity count of
 * zero.
 */
package com.dorderio.app

import android.content.Context
import org.json.JSONObject

internal fun Context.openReceivedNotification(data: JSONObject) {
    Dorderio.onNotificationOpened(this, data, 0)
}
