/*
 * Extension that passes this JSON object to Dorderio.updateBadgeCount on the caller's thread.
 */
package com.dorderio.app

import org.json.JSONObject

internal fun JSONObject.updateBadgeCountFromNotification() {
    Dorderio.updateBadgeCount(this)
}
