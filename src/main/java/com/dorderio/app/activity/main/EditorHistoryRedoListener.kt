/*
 * Hands a redo history payload to onHistoryReceived with the flag true, then queues a layer
 * request. A null object argument throws at !!.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.Event

internal class EditorHistoryRedoListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.onHistoryReceived(activity, "editor.history.redo", args!!, true)
        // The layer request is posted with a 300 delay and only after the history has been
        // handled.
        Event("cmdRequestLayers").postDelayed(300L)
    }
}
