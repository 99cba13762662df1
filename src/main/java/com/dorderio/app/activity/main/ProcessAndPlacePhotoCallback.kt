/*
 * Once the background colour size is known, places the picked photo on the editor canvas through
 * addPhotoToCanvas, passing along the scale factor and flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size

internal class ProcessAndPlacePhotoCallback(
    private val activity: DesignEditorActivity,
    private val photo: Media,
    private val flow: MediaPickingFlow,
    private val scaleFactor: Float
) : (Size) -> Unit {
    override fun invoke(bgColorSize: Size) {
        activity.addPhotoToCanvas(photo, bgColorSize, scaleFactor, flow)
    }
}
