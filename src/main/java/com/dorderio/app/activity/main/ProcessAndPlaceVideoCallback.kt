/*
 * Once the background colour size is known, places the picked video on the editor canvas through
 * addVideoToCanvas.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size

internal class ProcessAndPlaceVideoCallback(
    private val activity: DesignEditorActivity,
    private val video: Media,
    private val flow: MediaPickingFlow
) : (Size) -> Unit {
    override fun invoke(bgColorSize: Size) {
        activity.addVideoToCanvas(video, bgColorSize)
    }
}
