/*
 * When called, sets both applyingVersion and hasPendingTemplateChange on the activity to true; the
 * JSON and string arguments are not read.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PendingTemplateChangeListener2(private val activity: DesignEditorActivity) : Lambda<Unit>(3), ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(data: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.apply {
            applyingVersion = true
            hasPendingTemplateChange = true
        }
    }
}
