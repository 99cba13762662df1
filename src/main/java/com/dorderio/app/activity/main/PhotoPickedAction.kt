/*
 * Handles a picked photo. Replacing an SVG element or the editor background is sent as an Event
 * through the layers fragment, and any other pick adds a new photo layer. In every case the app
 * bar then expands and the photo is placed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.base.hideKeyboard

class PhotoPickedAction(private val photo: Media, private val event: Event, private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke() {
        activity.hideKeyboard()

        if (photo.willReplaceSvgId != null || event.pickingFlow == MediaPickingFlow.EDITOR_BACKGROUND) {
            // If layersFragment is null, no Event is posted, but the steps below still run. The id
            // falls back to "background" only when willReplaceSvgId is null, which here means the
            // background flow.
            activity.layersFragment?.run {
                Event(
                    event.command,
                    photo.willReplaceSvgId ?: "background",
                    hashCode(),
                    media = photo,
                    pickingFlow = event.pickingFlow
                ).postDelayed(0)
            }
        } else {
            activity.addPhotoLayer()
        }

        activity.setAppBarExpanded(null, true)
        // Requires event.pickingFlow to be non-null; a null flow throws NullPointerException at
        // this point.
        activity.placeSelectedPhotos(photo, event.pickingFlow!!)

    }

}
