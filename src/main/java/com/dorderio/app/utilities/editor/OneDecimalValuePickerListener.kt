/*
 * Turns seek bar movement into values on a tenths scale, (progress + minValue) / 10, and passes
 * each one to a listener with a flag marking it final. While the user drags, the value view is
 * updated on every change and listener calls are throttled to updatesPerSecond.
 * onStopTrackingTouch reports the rounded value once as non-final, then again as final after one
 * throttle interval. The touch callbacks set the shared dragging flag, and ignoreProgressUpdate
 * lets code that moves the bar silence the report.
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
import kotlin.math.roundToInt

class OneDecimalValuePickerListener(
    /**
     * E.g. -10 for a value range of -1 to 1
     */
    val minValue: Int,
    val dragging: Ref.BooleanRef,
    val valueView: TextView?,
    val updatesPerSecond: Int,
    val ignoreProgressUpdate: Ref.BooleanRef,
    val listener: (value: Float, final: Boolean) -> Unit,
    val trackEvents: Boolean
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Time of the newest progress change; a deferred notification fires only if it still matches,
     * so only the last change of a burst gets through.
     */
    var latestChangeTime = 0L
    /**
     * Time of the last listener notification, used by the throttle and in the logged interval.
     */
    var lastUpdateTime = 0L

    private fun Any?.logAndNotifyUpdate(time: Long, value: Float, final: Boolean) {
        log("Value picker update to $this (${time - lastUpdateTime}ms since last update)")
        lastUpdateTime = time
        listener(value, final)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val time = System.currentTimeMillis()
        latestChangeTime = time

        // Zero in this case is minimum which is equivalent to -1
        val formattedProgress: Number = ((progress + minValue) / 10.0).let {
            if (fromUser || dragging.element)
                it.roundToInt()
            else
                it
        }
        val floatValue = formattedProgress.toFloat()

        if (fromUser || dragging.element) {
            valueView?.apply {
                clearFocus()
                text = formatInt(formattedProgress.toInt())
            }

            if (updatesPerSecond > 0) {
                // With 20 updates per second the interval is 50 ms; a change arriving sooner is
                // deferred by a full interval, and dropped if dragging has ended or a newer change
                // came first.
                val debounce = 1_000 / updatesPerSecond
                val timeSinceLastUpdate = time - lastUpdateTime

                if (timeSinceLastUpdate < debounce) {
                    runDelayed(debounce.toLong()) {
                        // Skip this call if there's since been a new one
                        if (dragging.element && time == latestChangeTime)
                            formattedProgress.logAndNotifyUpdate(time, floatValue, false)
                    }

                    return
                }
            }

            formattedProgress.logAndNotifyUpdate(time, floatValue, false)
        } else if (!ignoreProgressUpdate.element)
            // Leave updating the view text for onStopTrackingTouch
            formattedProgress.logAndNotifyUpdate(time, floatValue, true)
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

        val formattedProgress = ((seekBar.progress + minValue) / 10.0).roundToInt()
        val floatValue = formattedProgress.toFloat()
        log("Value picker update final to $formattedProgress")
        listener(floatValue, false)

        runDelayed(updatesPerSecond.takeIf { it > 0 }?.let { 1_000 / it }?.toLong() ?: 0) {
            valueView?.apply {
                text = formatInt(formattedProgress)
            }

            listener(floatValue, true)
        }
    }
}
