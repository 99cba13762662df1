/*
 * Maps seek bar positions to times and keeps the time text and a listener in step with the bar.
 * Only changes made by the user or during a drag are reported, always as non-final, so progress
 * set from code, as TimePickerTextFilter does, is not echoed back. Touch start and stop update the
 * shared dragging and focused flags, and the stop handler reports the final time from a zero-delay
 * post.
 */
package com.dorderio.app.utilities.editor

import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.TimeFormatter
import com.dorderio.core.base.hideKeyboardFromView
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.log
import kotlin.jvm.internal.Ref

class TimePickerListener(
    val dragging: Ref.BooleanRef,
    val startTime: Long,
    val valueView: TextView?,
    val formatReferenceTime: (() -> Long)?,
    val msPlacesAccuracy: MsPlacesAccuracy,
    val listener: (time: Long, final: Boolean) -> Unit,
    val focused: Ref.BooleanRef,
    val onFocusChange: ((focused: Boolean?) -> Unit)?,
    val trackEvents: Boolean
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser || dragging.element) {
            // Progress counts units of msPlacesAccuracy.ms unless the accuracy is MS; if ms were
            // 10, progress 150 would give startTime + 1500.
            val time = progress.toLong().let {
                if (msPlacesAccuracy == MsPlacesAccuracy.MS)
                    it
                else
                    it * msPlacesAccuracy.ms
            }.plus(startTime)

            valueView?.apply {
                clearFocus()
                text = formatReferenceTime?.let {
                    TimeFormatter.format(it(), places = msPlacesAccuracy.places, time = time)
                } ?: TimeFormatter.format(places = msPlacesAccuracy.places, time = time)
            }

            log("Value picker update to $time")
            listener(time, false)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        dragging.element = true
        valueView?.hideKeyboardFromView(null)

        // Starting a drag counts as gaining focus, so onFocusChange fires here only if the field
        // was not already focused.
        if (!focused.element) {
            focused.element = true
            onFocusChange?.invoke(true)
        }

        if (trackEvents)
            Event("cmdBlockPullOutPicker", flag = true).postDelayed(0L)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        dragging.element = false

        // Focus is released at drag end only when the value view is not an EditText that holds
        // focus, so a field being typed into stays focused.
        if (focused.element && (valueView as? EditText).let { it == null || !it.isFocused }) {
            focused.element = false
            onFocusChange?.invoke(false)
        }

        if (trackEvents)
            Event("cmdBlockPullOutPicker", flag = false).postDelayed(0L)

        val time = seekBar.progress.toLong().let {
            if (msPlacesAccuracy == MsPlacesAccuracy.MS)
                it
            else
                it * msPlacesAccuracy.ms
        }.plus(startTime)

        log("Time picker update final to $time")

        runDelayed(0L) {
            valueView?.apply {
                text = formatReferenceTime?.let {
                    TimeFormatter.format(it(), places = msPlacesAccuracy.places, time = time)
                } ?: TimeFormatter.format(places = msPlacesAccuracy.places, time = time)
            }

            listener(time, true)
        }
    }
}
