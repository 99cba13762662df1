/*
 * A callable that pushes the parameters to the editor's background element, then clears that id's
 * failure.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

internal class SetImageBackgroundAction(
    private val activity: DesignEditorActivity,
    private val joParams: JSONObject,
    private val willReplaceSvgId: String
) : () -> Unit {
    override operator fun invoke() {
        // Records background as the last update while a back removal is pending.
        if (activity.backRemovalPending)
            activity.lastJs = "background"
        activity.editorWebView?.updateElement("background", joParams.toString())
        activity.failedIds.remove(willReplaceSvgId)
    }
}
