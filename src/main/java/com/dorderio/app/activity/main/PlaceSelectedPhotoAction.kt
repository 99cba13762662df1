/*
 * Deferred callback that places the given photo media on the canvas through placeSelectedPhotos,
 * keeping the media picking flow it was given.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media

internal class PlaceSelectedPhotoAction(private val activity: DesignEditorActivity, private val media: Media, private val flow: MediaPickingFlow) : (() -> Unit) {
    override fun invoke() {
        placeSelectedPhotos(
            activity = activity,
            media = media,
            flow = flow
        )
    }
}
