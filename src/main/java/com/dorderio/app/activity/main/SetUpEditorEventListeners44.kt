/*
 * Forwards the payload to onBackgroundRemovalFinished as a failed non-premium result aimed at the
 * "background" target project, ignoring the other two callback arguments.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class SetUpEditorEventListeners44(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        activity.onBackgroundRemovalFinished(p1, premium = false, failed = true, targetProject = "background")
    }
}
