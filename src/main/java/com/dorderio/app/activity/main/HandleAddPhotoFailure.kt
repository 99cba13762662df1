/*
 * Resets editor actions if an upload was removed, then shows the error.
 */
package com.dorderio.app.activity.main

fun DesignEditorActivity.handleAddPhotoFailure(removed: Boolean, t: Throwable?) {
    if (removed) {
        onBackPressedHandled(false)
        updateEditorActions()
    }

    showError(null, t)
}
