/*
 * Saves a restrictions response's element list on the editor and copies the background element's
 * parsed restrictions into the editor's restrictions object, so that a background entry always
 * exists afterward.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.nameLowercase
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

fun DesignEditorActivity.applyElementRestrictions(response: ApiResponse<JSONArray>) {
    response.data?.let {
        elementsJson = it

        val elements = mutableListOf<JSONObject>()

        for (i in 0 until it.length())
            // Entries that are not JSON objects are skipped instead of stopping the loop.
            it.optJSONObject(i)?.let(elements::add)

        for (element in elements) {
            val elementId = element.optString("element_id")

            if (elementId == ElementType.background.nameLowercase) {
                try {
                    // The restrictions field holds JSON text, and a missing field parses as an
                    // empty object. A later background entry overwrites an earlier one.
                    restrictions.put(elementId, JSONObject(element.optString("restrictions", "{}")))
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    Logger2.logThrowable(6, t)
                }
            }
        }
    }

    // No content means there are no element restrictions at all
    if (response.data == null && response.code == 204)
        elementsJson = JSONArray()

    if (!restrictions.has(ElementType.background.nameLowercase))
        restrictions.put(ElementType.background.nameLowercase, JSONObject())
}
