/*
 * Returns the page object at an index, or null when missing or not a JSON object.
 */
package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

class JsonPageGetter(
    private val jaPages: JSONArray
) : (Int) -> JSONObject? {
    override fun invoke(index: Int): JSONObject? =
        jaPages.optJSONObject(index)
}
