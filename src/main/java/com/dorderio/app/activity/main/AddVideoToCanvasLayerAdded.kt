/*
 * Registers a newly added video layer, stripping surrounding double quotes from the id first.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.core.util.Logger2

internal class AddVideoToCanvasLayerAdded(private val isYouTubeVideo: Boolean, private val video: Media, private val activity: DesignEditorActivity) : (String) -> Unit {
    override fun invoke(untrimmedId: String) {
        val trimmedId = untrimmedId.trim('"')

        // Logs the video as YouTube or uploaded, with both the cleaned and raw ids and the media
        // id.
        Logger2.logDebug("Added ${if (isYouTubeVideo) "YouTube" else "uploaded"} video: $trimmedId (not trimmed: $untrimmedId) ${video.mediaId}")
        activity.addLayers(trimmedId)
    }
}
