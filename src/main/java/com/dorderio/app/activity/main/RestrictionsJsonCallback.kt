/*
 * Parses a restrictions string into a JSONObject and forwards it; invalid JSON throws.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class RestrictionsJsonCallback(
    private val callback: (JSONObject) -> Unit
) : (String) -> Unit {
    override fun invoke(restrictions: String) {
        callback(JSONObject(restrictions))
    }
}
