/*
 * Failure handler for an image insertion: clears its tracked upload, then reports the error.
 */
package com.dorderio.app.activity.main

class AddImageErrorCallback(
    private val activity: DesignEditorActivity,
    private val base64UploadId: String
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        val editor = activity

        // Back handling and actions are reset only if this id was still tracked.
        if (editor.activeUploads.remove(base64UploadId)) {
            editor.onBackPressedHandled(false)
            editor.updateEditorActions()
        }

        editor.reportError("editor_error", t, null)
    }
}
