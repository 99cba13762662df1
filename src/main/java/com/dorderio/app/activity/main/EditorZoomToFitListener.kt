/*
 * Asks the editor web view's bridge to zoom to fit. Nothing happens while editorWebView is null,
 * and every callback argument is ignored.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda

import org.json.JSONArray
import org.json.JSONObject

internal class EditorZoomToFitListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(args: JSONObject?, conds: JSONArray?, where: String?) {
        activity.editorWebView?.callBridge("zoom", "fit")
    }
}
