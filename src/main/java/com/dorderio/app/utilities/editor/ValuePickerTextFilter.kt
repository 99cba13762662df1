/*
 * Filters typed integer text: returns null during a drag, otherwise the parsed value reformatted,
 * or null if it does not parse. Text already in that form moves the seek bar to value - min and
 * reports the value as final.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import com.dorderio.core.base.formatInt
import com.dorderio.core.util.parseIntInRange
import kotlin.jvm.internal.Ref

internal class ValuePickerTextFilter(
    private val dragging: Ref.BooleanRef,
    private val min: Int,
    private val manualInputMax: Int,
    private val listener: (value: Int, final: Boolean) -> Unit,
    private val seekBar: SeekBar
) : (String) -> String? {
    override fun invoke(s: String) =
        if (dragging.element)
            null
        else {
            // With min 5 the parse range starts at 0, so typing 3 parses and reports 5 without
            // moving the seek bar.
            val value =
                if (min < 0)
                    s.parseIntInRange(min, manualInputMax, allowNegative = true)
                else
                    s.parseIntInRange(0, manualInputMax, allowNegative = false)

            value?.let { formatInt(it) }?.apply {
                if (this == s)
                    (if (value >= min) {
                        seekBar.progress = value - min
                        value
                    } else
                        min).apply {
                            listener(this, true)
                        }
            }
        }
}
