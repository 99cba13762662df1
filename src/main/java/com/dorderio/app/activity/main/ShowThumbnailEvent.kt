/*
 * Callback that ignores the JSON object and pages it receives and posts cmdShowThumbnail with the
 * stored id, 0 and the given requestId.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

internal class ShowThumbnailEvent(
    private val id: String
) : (JSONObject, JSONArray, String) -> Unit {
    override fun invoke(o: JSONObject, pages: JSONArray, requestId: String) {
        Event("cmdShowThumbnail", id, 0, requestId).postDelayed(0)
    }
}
