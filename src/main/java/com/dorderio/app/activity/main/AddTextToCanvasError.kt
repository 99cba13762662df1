/*
 * Forwards a failed text add to the activity's reportError as "editor_error".
 */
package com.dorderio.app.activity.main

internal class AddTextToCanvasError(private val activity: DesignEditorActivity) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        activity.reportError("editor_error", it, null)
    }
}
