/*
 * Puts the editor into reposition mode each time this callback fires. All three arguments are
 * ignored, so null payloads work too.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class DesignEditorActivitySetUpEditorEventListeners30(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.startRepositionMode(activity)
    }
}
