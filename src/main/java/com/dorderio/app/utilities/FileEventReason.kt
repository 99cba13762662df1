/*
 * Adds a "reason" string to a JSON object, chosen from the event's command; any unlisted command
 * maps to android_error.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import org.json.JSONObject

class FileEventReason(private val event: Event) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("reason", when (event.command) {
            "cmdVideoAssemblyFail" -> "video_error"
            "cmdFileDownloadFail" -> "download_timeout"
            else -> "android_error"
        })
    }
}
