/*
 * Puts the editor into reposition mode on every call. The object, array and string arguments are
 * never read, so nulls are accepted.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySetUpEditorEventListeners31(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.startRepositionMode(activity)
    }
}
