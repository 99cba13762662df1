/*
 * When a vector or image replacement reports back, ignores its arguments and re-selects the
 * element by clearing the selection and selecting only that element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.json.JSONArray
import org.json.JSONObject

internal class ReplaceVectorOrImageCallback(
    private val activity: DesignEditorActivity,
    private val element: EditorElement
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(bgColor: JSONObject?, fonts: JSONArray?, svg: String?) {
        activity.clearSelection()
        activity.onElementsSelected(setOf(element))
    }
}
