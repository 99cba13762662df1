package com.dorderio.app.utilities.editor

import android.widget.EditText
import android.widget.SeekBar
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.base.appContextOrNull
import com.dorderio.core.util.AddressTextWatcher
import com.dorderio.core.util.VideoProvider

/**
 * Editor feature helpers.
 */
object EditorFeatures {

    /**
     * Whether the editor feature [feature] ("layers", "page.resize", "animation" ...) is switched
     * on in the config's "editor" features; off while no config is loaded.
     */
    fun isEnabled(feature: String): Boolean =
        Dorderio.launchData?.optJSONObject("editor")?.optJSONObject("features")?.optBoolean(feature, false) == true

    /** The device video can be played: its file reads as a video with a duration and a size. */
    fun canPlay(video: Media): Boolean {
        val path = video.fileUrl ?: return false
        val metadata = VideoProvider.getMetadataSafe(path, appContextOrNull) ?: return false

        return metadata.duration > 0L && metadata.width > 0 && metadata.height > 0
    }

    /**
     * Reads a device video's metadata into [video]: its displayed size (width and height swapped
     * for a video recorded rotated by 90 or 270 degrees) and its rotation. A video whose metadata
     * cannot be read keeps its values.
     */
    fun processVideo(video: Media) {
        val path = video.fileUrl ?: return
        val metadata = VideoProvider.getMetadataSafe(path, appContextOrNull) ?: return

        if (metadata.width > 0 && metadata.height > 0) {
            val rotated = metadata.orientation % 180 != 0
            video.size = if (rotated) Size(metadata.height, metadata.width) else Size(metadata.width, metadata.height)
        }

        video.orientation = metadata.orientation
    }

    /**
     * Sets up a duration slider and its text field: from 0 to [max] ms at the given accuracy,
     * starting at [duration].
     *
     * @return the field's watcher, for the caller to remove before setting up again.
     */
    fun setUpDurationControls(
        seekBar: SeekBar?,
        textField: EditText?,
        max: Long,
        duration: Long,
        msPlacesAccuracy: MsPlacesAccuracy,
        onFocusChanged: (hasFocus: Boolean) -> Unit,
        onDurationChanged: (duration: Long, final: Boolean) -> Unit
    ): AddressTextWatcher? =
        seekBar?.bindToTimeField(textField, max, duration, msPlacesAccuracy, onFocusChanged, listener = onDurationChanged)
}
