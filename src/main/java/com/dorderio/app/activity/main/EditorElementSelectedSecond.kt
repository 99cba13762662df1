package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

/**
 * Same as the other selection handler: null args yields a null id, a missing key throws.
 */
internal class EditorElementSelectedSecond(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.onEditorElementSelected(activity, args?.getString("id"))
    }
}
