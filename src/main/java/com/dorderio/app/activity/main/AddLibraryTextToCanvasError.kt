/*
 * Handles a throwable by passing it to the activity's reportError under editor_error.
 */
package com.dorderio.app.activity.main

internal class AddLibraryTextToCanvasError(private val activity: DesignEditorActivity) : ((Throwable) -> Unit) {
    override fun invoke(it: Throwable) {
        activity.reportError("editor_error", it, null)
    }
}
