package com.dorderio.app.utilities.editor

import android.widget.EditText
import android.widget.SeekBar
import com.dorderio.app.model.TimeFormatter
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.util.AddressTextWatcher
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.addTextReplacerWithComparison
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/*
 * Seek bars bound to a text field: dragging writes the value into the field, typing moves the bar
 * once the text is fully formatted. The listeners and text filters of this package do the work;
 * these functions wire them up.
 */

/** Calls [onChange] with the progress on every change, and whether the user made it. */
fun SeekBar.onSeekBarChange(onChange: (progress: Int, fromUser: Boolean) -> Unit) {
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress, fromUser)

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })
}

/**
 * Binds this bar to [textField] for a value with one decimal place between [min] and [max]
 * (typed values may go up to [manualInputMax]), starting at [value]. [testKey] is set as the bar's
 * test key. [listener] gets each value and whether it is final.
 *
 * @return the text field's watcher, for the caller to remove before binding again.
 */
fun SeekBar.bindToTextField(
    textField: EditText?,
    min: Int,
    max: Int,
    manualInputMax: Int,
    value: Float,
    testKey: String? = null,
    updatesPerSecond: Int = 0,
    trackEvents: Boolean = true,
    listener: (value: Float, final: Boolean) -> Unit
): AddressTextWatcher? {
    val dragging = Ref.BooleanRef()
    val ignoreProgressUpdate = Ref.BooleanRef()
    // Progress counts tenths from the minimum
    val minScaled = min * 10

    if (testKey != null)
        contentDescription = testKey

    setOnSeekBarChangeListener(
        OneDecimalValuePickerListener(minScaled, dragging, textField, updatesPerSecond, ignoreProgressUpdate, listener, trackEvents)
    )

    ignoreProgressUpdate.element = true
    this.max = max * 10 - minScaled
    progress = ((value * 10).roundToInt() - minScaled).coerceIn(0, this.max)
    ignoreProgressUpdate.element = false

    textField ?: return null
    textField.setText(value.toDouble().formatDecimal())

    val filter = OneDecimalTextFilter(dragging, min, manualInputMax, this, minScaled, listener, minScaled, ignoreProgressUpdate)

    return textField.addTextReplacer(filter)
}

/** Seek bar progress for a time: steps of the accuracy's milliseconds (whole ms for MS). */
fun Long.coerceInto(msPlacesAccuracy: MsPlacesAccuracy): Int =
    if (msPlacesAccuracy == MsPlacesAccuracy.MS) toInt()
    else (toDouble() / msPlacesAccuracy.ms).roundToInt()

/**
 * Binds this bar to [textField] for a time in milliseconds from 0 to [max] at the given accuracy,
 * starting at [time]. [onFocusChange] follows the field's focus and dragging; [listener] gets each
 * time and whether it is final.
 */
fun SeekBar.bindToTimeField(
    textField: EditText?,
    max: Long,
    time: Long,
    msPlacesAccuracy: MsPlacesAccuracy,
    onFocusChange: ((Boolean) -> Unit)?,
    trackEvents: Boolean = true,
    listener: (time: Long, final: Boolean) -> Unit
): AddressTextWatcher? {
    val dragging = Ref.BooleanRef()
    val focused = Ref.BooleanRef()
    val focusListener: ((Boolean?) -> Unit)? = onFocusChange?.let { { hasFocus: Boolean? -> if (hasFocus != null) it(hasFocus) } }

    setOnSeekBarChangeListener(
        TimePickerListener(dragging, 0L, textField, null, msPlacesAccuracy, listener, focused, focusListener, trackEvents)
    )
    this.max = max.coerceInto(msPlacesAccuracy)
    progress = time.coerceIn(0L, max).coerceInto(msPlacesAccuracy)

    textField ?: return null
    textField.setText(TimeFormatter.format(places = msPlacesAccuracy.places, time = time))

    val focusHandler = TimePickerFocusHandler(dragging, focused, focusListener)
    textField.setOnFocusChangeListener { _, hasFocus -> focusHandler(hasFocus) }

    val filter = TimePickerTextFilter(dragging, max, null, msPlacesAccuracy, listener, 0L, this, 0L)

    return textField.addTextReplacerWithComparison(filter)
}
