/*
 * Passes a history callback's object argument to onHistoryReceived, named "editor.history.change",
 * with the flag true. The argument must be non-null because !! throws on null.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class EditorHistoryChangeListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        DesignEditorActivity.onHistoryReceived(activity, "editor.history.change", args!!, true)
    }
}
