/*
 * Turns a shape-category response array into a list of names using ShapeCategoryName and posts
 * that list as a cmdGotShapeCategories event. A null array posts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.mapJsonArrayTo
import org.json.JSONArray
import org.json.JSONObject

internal object GotShapeCategories : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(joResponse: JSONObject?, data: JSONArray?, paging: String?) {
        if (data != null)
            Event("cmdGotShapeCategories", mutableListOf<String?>().apply { data.mapJsonArrayTo(this, ShapeCategoryName) }).postDelayed(0L)
    }
}
