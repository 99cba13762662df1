/*
 * Restores editor actions when the upload was removed, then reports the error.
 */
package com.dorderio.app.activity.main

internal fun DesignEditorActivity.handlePhotoUpdateFailure(removed: Boolean, t: Throwable) {
    if (removed) {
        onBackPressedHandled(false)
        updateEditorActions()
    }

    handleUpdateError(t)
}
