/*
 * A predicate that accepts JSON objects whose "type" string equals the given event.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class EventTypeFilter(private val event: String): ((JSONObject) -> Boolean) {
    override fun invoke(json: JSONObject) = json.optString("type") == event
}
