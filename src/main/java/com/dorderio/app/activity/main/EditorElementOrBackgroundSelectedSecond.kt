/*
 * Reports the id in the object argument as the selected element, and falls back to "background"
 * only when the object itself is null.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class EditorElementOrBackgroundSelectedSecond(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        // A missing "id" key makes getString throw JSONException.
        DesignEditorActivity.onEditorElementSelected(activity, args?.getString("id") ?: "background")
    }
}
