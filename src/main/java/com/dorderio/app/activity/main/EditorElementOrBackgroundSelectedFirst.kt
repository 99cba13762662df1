/*
 * Passes the selected element id from a callback's object argument to onEditorElementSelected, and
 * uses "background" when that argument is null.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class EditorElementOrBackgroundSelectedFirst(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        // A non-null object without "id" throws JSONException instead of falling back.
        DesignEditorActivity.onEditorElementSelected(activity, args?.getString("id") ?: "background")
    }
}
