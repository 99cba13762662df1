/*
 * Filters text typed into a one-decimal picker field. While the seek bar is dragged it returns
 * null; otherwise it parses the text and returns it reformatted. When the typed text already
 * matches that formatting, it also moves the seek bar, which counts in tenths offset by minScaled,
 * and reports the value as final. ignoreProgressUpdate is raised around each move from code so
 * that OneDecimalValuePickerListener does not report the change a second time.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import com.dorderio.core.base.decimalFormat
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.base.initNumberFormats
import com.dorderio.core.util.parseDoubleInRange
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

internal class OneDecimalTextFilter(
    private val dragging: Ref.BooleanRef,
    private val min: Int,
    private val manualInputMax: Int,
    private val seekBar: SeekBar,
    private val minScaled: Int,
    private val listener: (Float, Boolean) -> Unit,
    private val manualInputMinScaled: Int,
    private val ignoreProgressUpdate: Ref.BooleanRef
) : (String) -> String? {
    override fun invoke(s: String) =
        if (dragging.element)
            null
        else {
            // With a non-negative min the lower parse bound is 0, not min, so values below min can
            // still parse and reach the clamp further down.
            val num =
                if (min < 0)
                    s.parseDoubleInRange(min, manualInputMax, allowNegative = true)
                else
                    s.parseDoubleInRange(0, manualInputMax, allowNegative = false)

            // Text containing the locale's decimal separator goes through decimalFormat, with
            // initNumberFormats called before that property is asserted non-null; other text goes
            // through formatDecimal.
            val f =
                if (s.indexOf(getDecimalFormatSymbols().decimalSeparator) >= 0)
                    num?.let {
                        initNumberFormats()
                        decimalFormat!!.format(it)
                    }
                else
                    num?.formatDecimal()

            // Scaled to tenths: 1.5 gives 15, and with minScaled -10 the bar moves to 25. Nothing
            // moves unless f equals s, so partial input is only reformatted. Values under
            // manualInputMinScaled report that minimum instead, and reset the bar to 0 only when
            // the two minimums differ.
            num?.times(10)?.roundToInt()?.let { progress ->
                if (f == s && seekBar.progress != progress - minScaled)
                    ((
                        if (progress.toFloat() >= manualInputMinScaled) {
                            ignoreProgressUpdate.element = true
                            seekBar.progress = max(0, progress - minScaled)
                            ignoreProgressUpdate.element = false
                            num
                        }
                        else {
                            if (manualInputMinScaled != minScaled) {
                                ignoreProgressUpdate.element = true
                                seekBar.progress = 0
                                ignoreProgressUpdate.element = false
                            }
                            manualInputMinScaled / 10.0
                        }
                    ).toFloat()).let {
                        listener(it, true)
                    }
            }

            f
        }
}
