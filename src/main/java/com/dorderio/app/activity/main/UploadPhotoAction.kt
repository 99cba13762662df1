/*
 * Starts uploading a single photo through a new EditorUploader bound to the activity's current
 * project, using the given resizing logic and picking flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader

internal class UploadPhotoAction(private val activity: DesignEditorActivity, private val photo: Media, private val resizingLogic: EditorUploader.PhotoResizingLogic, private val flow: MediaPickingFlow) : () -> Unit {
    override fun invoke() {
        EditorUploader(
            activity, listOf(photo),
            resizingLogic,
            activity.projectId, flow
        ).startUploads()
    }
}
