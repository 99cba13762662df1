/*
 * Hands an undo history payload to onHistoryReceived with the flag true, then queues a layer
 * request. A null object argument throws at !!.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.Event

internal class EditorHistoryUndoListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.onHistoryReceived(activity, "editor.history.undo", args!!, true)
        // The layer request is queued with a 300 delay once the undo has been handled.
        Event("cmdRequestLayers").postDelayed(300L)
    }
}
