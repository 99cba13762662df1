/*
 * Forwards the payload to onBackgroundRemovalFinished as a successful premium result, ignoring the
 * other arguments and leaving targetProject at its default.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

internal class SetUpEditorEventListeners39(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<org.json.JSONObject?, org.json.JSONArray?, String?, Unit> {
    override fun invoke(p1: org.json.JSONObject?, p2: org.json.JSONArray?, p3: String?) {
        activity.onBackgroundRemovalFinished(p1, premium = true, failed = false)
    }
}
