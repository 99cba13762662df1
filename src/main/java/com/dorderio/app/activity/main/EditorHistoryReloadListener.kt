/*
 * Hands a reload history payload to onHistoryReceived with the flag false, then queues a layer
 * request. A null object argument throws at !!.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.Event

internal class EditorHistoryReloadListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.onHistoryReceived(activity, "editor.history.reload", args!!, false)
        // The layer request waits 300 and is posted after onHistoryReceived returns.
        Event("cmdRequestLayers").postDelayed(300L)
    }
}
