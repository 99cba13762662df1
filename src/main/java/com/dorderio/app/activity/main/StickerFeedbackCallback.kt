/*
 * Fills a feedback JSON object in place. It copies every entry of the optional extra data, then
 * adds the reason and a JSON-converted error when they are present.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.toJson as toJSON

import org.json.JSONObject

class StickerFeedbackCallback(
    private val joData: JSONObject?,
    private val reason: String?,
    private val error: String?
) : (JSONObject) -> Unit {

    override fun invoke(json: JSONObject) {
        // Copy every entry of the extra data into the feedback object
        joData?.let { jo ->
            jo.keys().forEach { key ->
                json.put(key, jo[key])
            }
        }

        // This is set after the copy, so a "reason" key in joData is overwritten.
        reason?.let { json.put("reason", it) }

        error?.let { json.put("error", it.toJSON()) }
    }
}
