package com.dorderio.app.utilities.editor

import android.widget.EditText
import android.widget.SeekBar
import com.dorderio.core.util.AddressTextWatcher

/**
 * Editor feature helpers.
 */
object EditorFeatures {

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
