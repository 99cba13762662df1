/*
 * Integer form of the value picker listener, where the value is progress + minValue. During a drag
 * the value view is updated on each change and listener calls are throttled to updatesPerSecond,
 * with a deferred call standing in for changes that come too soon. onStopTrackingTouch reports the
 * final position once as non-final and again as final after one interval. Changes made neither by
 * the user nor during a drag, including progress set from code, are reported at once as final.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.hideKeyboardFromView
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.log
import kotlin.jvm.internal.Ref

class ValuePickerListener(
    val minValue: Int,
    val dragging: Ref.BooleanRef,
    val valueView: TextView?,
    val updatesPerSecond: Int,
    val listener: (value: Int, final: Boolean) -> Unit,
    val trackEvents: Boolean
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Time of the newest progress change; deferred notifications that no longer match it are
     * skipped.
     */
    var latestChangeTime = 0L
    /**
     * Time of the last listener notification, used by the throttle and in the logged interval.
     */
    var lastUpdateTime = 0L

    private fun Any?.logAndNotifyUpdate(time: Long, value: Int, final: Boolean) {
        log("Value picker update to $this (${time - lastUpdateTime}ms since last update)")
        lastUpdateTime = time
        listener(value, final)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val time = System.currentTimeMillis()
        latestChangeTime = time

        val formattedProgress = (progress + minValue)

        if (fromUser || dragging.element) {
            valueView?.apply {
                clearFocus()
                text = formatInt(formattedProgress)
            }

            if (updatesPerSecond > 0) {
                // For example, 4 updates per second gives 250 ms; a change 100 ms after the last
                // report is deferred 250 ms and dropped if the drag has ended or a newer change
                // arrived.
                val debounce = 1_000 / updatesPerSecond
                val timeSinceLastUpdate = time - lastUpdateTime

                if (timeSinceLastUpdate < debounce) {
                    runDelayed(debounce.toLong()) {
                        // Skip this call if there's since been a new one
                        if (dragging.element && time == latestChangeTime)
                            formattedProgress.logAndNotifyUpdate(time, formattedProgress, false)
                    }

                    return
                }
            }

            formattedProgress.logAndNotifyUpdate(time, formattedProgress, false)
        } else
            // Leave updating the view text for onStopTrackingTouch
            formattedProgress.logAndNotifyUpdate(time, formattedProgress, true)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        dragging.element = true
        valueView?.hideKeyboardFromView(null)

        if (trackEvents)
            Event("cmdBlockPullOutPicker", flag = true).postDelayed(0L)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        dragging.element = false

        if (trackEvents)
            Event("cmdBlockPullOutPicker", flag = false).postDelayed(0L)

        val formattedProgress = seekBar.progress + minValue
        log("Value picker update final to $formattedProgress")
        listener(formattedProgress, false)

        // The final report waits one throttle interval, or none without throttling; deferred drag
        // updates that come due later are skipped because dragging is already false.
        runDelayed(updatesPerSecond.takeIf { it > 0 }?.let { 1_000 / it }?.toLong() ?: 0) {
            valueView?.apply {
                text = formatInt(formattedProgress)
            }

            listener(formattedProgress, true)
        }
    }
}
