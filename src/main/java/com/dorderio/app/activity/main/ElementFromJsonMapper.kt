/*
 * Builds an EditorElement from JSON using the activity's restrictions and its current page.
 * currentPage is one-based, so page 1 reads index 0, and a missing page is passed as null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.json.JSONObject

internal class ElementFromJsonMapper(private val activity: DesignEditorActivity, private val track: Boolean) : (JSONObject) -> EditorElement? {
    override fun invoke(jsonObject: JSONObject): EditorElement? =
        EditorElement(jsonObject, activity.restrictions, activity.project?.pages?.elementAtOrNull(activity.currentPage - 1), activity, track)
}
