/*
 * Builds an editor element from a JSON string for the current page and selects it. It then
 * schedules ReplaceImageAction through runDelayed with 300.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.core.base.runDelayed
import org.json.JSONObject

internal class ReplaceImageFromJson(private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(json: String) {
        // currentPage is one-based; a missing project or an out-of-range page yields a null page
        // instead of an exception.
        val page = activity.project?.pages?.getOrNull(activity.currentPage - 1)
        val element = EditorElement(JSONObject(json), activity.restrictions, page, activity, false)
        activity.onElementsSelected(setOf(element))
        300L.runDelayed(ReplaceImageAction)
    }
}
