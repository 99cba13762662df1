package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import com.onesignal.OneSignal
import org.json.JSONObject

/** Receives the push tags OneSignal keeps for this device; they go into the app's log (GUESS). */
internal class OneSignalHandler : OneSignal.OSGetTagsHandler {
    override fun tagsAvailable(tags: JSONObject?) {
        Logger2.d("Push tags: ${tags ?: "none"}")
    }
}
