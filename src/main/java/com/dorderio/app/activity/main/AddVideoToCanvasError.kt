/*
 * Forwards a failed video add to the activity's reportError as "editor_error".
 */
package com.dorderio.app.activity.main

internal class AddVideoToCanvasError(private val activity: DesignEditorActivity) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        activity.reportError("editor_error", t, null)
    }
}
