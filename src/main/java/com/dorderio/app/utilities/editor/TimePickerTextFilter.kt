/*
 * Filters edits to a time text field, given the previous and the new text. It returns null while
 * the seek bar is dragged; otherwise it returns the text the field should show. Edits that only
 * delete separator characters are undone, times above manualInputMax become the formatted maximum,
 * and other input is reformatted. When the new text is already in formatted form, the seek bar is
 * moved and the time is reported as final.
 */
package com.dorderio.app.utilities.editor

import android.widget.SeekBar
import com.dorderio.app.model.TimeFormatter
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.util.log
import kotlin.jvm.internal.Ref

internal class TimePickerTextFilter(
    private val dragging: Ref.BooleanRef,
    private val manualInputMax: Long,
    private val formatReferenceTime: (() -> Long)?,
    private val msPlacesAccuracy: MsPlacesAccuracy,
    private val listener: (time: Long, final: Boolean) -> Unit,
    private val manualInputMin: Long,
    private val seekBar: SeekBar,
    private val min: Long
) : (String, String) -> String? {
    override fun invoke(oldS: String, s: String) =
        if (dragging.element)
            null
        else {
            val parsedTime = TimeFormatter.parse(s)?.time
            val reference = formatReferenceTime

            val formattedTime =
                if (s != oldS && s == oldS.replace("${getDecimalFormatSymbols().decimalSeparator}", "").replace(".", "").replace(",", ""))
                    oldS
                else if (manualInputMax > 0L && parsedTime != null && parsedTime > manualInputMax) {
                    // Above the maximum, deleting the first colon is undone, and with exactly two
                    // colons deleting the last one is undone too.
                    if (s == oldS.replaceFirst(":", ""))
                        oldS
                    else {
                        val oldSColonsSize = oldS.count { it == ':' }

                        if (oldSColonsSize == 2 && s == oldS.indexOfLast { it == ':' }.let { oldS.removeRange(it, it + 1) })
                            oldS
                        else if (reference != null)
                            TimeFormatter.format(reference(), places = msPlacesAccuracy.places, time = manualInputMax)
                        else
                            TimeFormatter.format(places = msPlacesAccuracy.places, time = manualInputMax)
                    }
                } else if (formatReferenceTime != null)
                    parsedTime?.let { TimeFormatter.format(formatReferenceTime.invoke(), places = msPlacesAccuracy.places, time = it) }
                else
                    parsedTime?.let { TimeFormatter.format(places = msPlacesAccuracy.places, time = it) }

            if (parsedTime != null && formattedTime == s)
                // Reported only when the text is already canonical; times under manualInputMin
                // report that minimum and leave the seek bar where it is.
                listener(
                    if (parsedTime >= manualInputMin) {
                        seekBar.progress = (parsedTime - min).coerceInto(msPlacesAccuracy)
                        log("Time picker update final to $parsedTime")
                        parsedTime
                    } else
                        manualInputMin,
                    true
                )

            formattedTime
        }
}
