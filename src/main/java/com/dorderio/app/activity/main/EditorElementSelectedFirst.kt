/*
 * Passes the id from a selection callback's object argument to onEditorElementSelected. A null
 * argument passes null, not a default id.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class EditorElementSelectedFirst(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        // A non-null object without "id" throws JSONException.
        DesignEditorActivity.onEditorElementSelected(activity, args?.getString("id"))
    }
}
