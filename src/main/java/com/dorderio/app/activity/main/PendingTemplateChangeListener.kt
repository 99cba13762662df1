/*
 * Callback that ignores its arguments and sets the activity's applyingVersion and
 * hasPendingTemplateChange flags to true.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PendingTemplateChangeListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(data: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.apply {
            applyingVersion = true
            hasPendingTemplateChange = true
        }
    }
}
