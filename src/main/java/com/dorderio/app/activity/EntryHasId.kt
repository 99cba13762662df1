/*
 * Predicate accepting a JSON object only when it has an id key.
 */
package com.dorderio.app.activity

import org.json.JSONObject

class EntryHasId : (JSONObject) -> Boolean {
    override fun invoke(jo: JSONObject): Boolean {
        return jo.has("id")
    }
}
