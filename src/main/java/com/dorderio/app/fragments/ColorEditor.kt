/*
 * A dialog screen that edits one color, either as red, green and blue (0 to 255 each) or as hue (0
 * to 360) with saturation and value in percent (0 to 100). onCreate reads the "item" argument to
 * pick the mode, the starting values and whether the fields are filled at all. layoutRes,
 * initContent and commitEdits all read that state. initContent fills the fields and attaches
 * range-limiting text replacers. commitEdits is run by the IME action on the last field; it reads
 * the fields back, posts a "cmdColorValueEdited" event only when the value changed, and dismisses.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.hsvToIntArray
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.getPercentChar
import com.dorderio.core.util.parseIntInRange
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R

class ColorEditor : DialogScreenFragment() {
    /** True when editing red, green and blue values; false when editing hue, saturation and value. */
    private var isRgbMode = false

    /**
     * Starting color for RGB mode, set from an Int argument. commitEdits compares it with the
     * rebuilt packed color, alpha bits included.
     */
    private var rgbColor = 0x000000
    /**
     * Starting hue, saturation percent and value percent as whole numbers. commitEdits compares
     * them element by element with the edited fields.
     */
    private var hsvValues = IntArray(3)

    /**
     * Cleared for a Boolean argument or an unrecognised one. initContent then skips filling and
     * wiring the fields.
     */
    private var isEditable = true

    /**
     * The mode chosen in onCreate decides which of the two layouts is used.
     */
    override val layoutRes: Int get() = if (isRgbMode) R.layout.dialog_edit_rgb else R.layout.dialog_edit_hsv

    override val screenName: String get() = "Color Editor"

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(android.R.string.ok, DialogButtonListener(this, 0))
        builder.setNegativeButton(android.R.string.cancel, DialogButtonListener(this, 1))
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // In read-only mode the fields keep their layout defaults and get no replacers or IME
        // action.
        if (!isEditable)
            return

        if (isRgbMode) {
            // Hands each RGB field to the colorPicker text-field holders.
            colorPicker.textField.rgbRed.set(findCachedView(ViewIds.etRed))
            colorPicker.textField.rgbGreen.set(findCachedView(ViewIds.etGreen))
            colorPicker.textField.rgbBlue.set(findCachedView(ViewIds.etBlue))

            (findCachedView(ViewIds.etRed) as TextInputEditText).setText(formatInt(Color.red(rgbColor)))
            (findCachedView(ViewIds.etGreen) as TextInputEditText).setText(formatInt(Color.green(rgbColor)))
            (findCachedView(ViewIds.etBlue) as TextInputEditText).setText(formatInt(Color.blue(rgbColor)))

            (findCachedView(ViewIds.etRed) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 255, false)?.let(::formatInt) }
            (findCachedView(ViewIds.etGreen) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 255, false)?.let(::formatInt) }
            (findCachedView(ViewIds.etBlue) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 255, false)?.let(::formatInt) }

            (findCachedView(ViewIds.etBlue) as TextInputEditText).setOnImeAction { commitEdits() }
        } else {
            colorPicker.textField.hsvHue.set(findCachedView(ViewIds.etHue))
            colorPicker.textField.hsvSat.set(findCachedView(ViewIds.etSat))
            colorPicker.textField.hsvVal.set(findCachedView(ViewIds.etVal))

            // The locale's percent sign labels the saturation and value fields.
            val pc = getPercentChar(getDecimalFormatSymbols()).toString()
            (findCachedView(ViewIds.tvSatPercent) as TextView).text = pc
            (findCachedView(ViewIds.tvValPercent) as TextView).text = pc

            (findCachedView(ViewIds.etHue) as TextInputEditText).setText(formatInt(hsvValues[0]))
            (findCachedView(ViewIds.etSat) as TextInputEditText).setText(formatInt(hsvValues[1]))
            (findCachedView(ViewIds.etVal) as TextInputEditText).setText(formatInt(hsvValues[2]))

            (findCachedView(ViewIds.etHue) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 360, false)?.let(::formatInt) }
            (findCachedView(ViewIds.etSat) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 100, false)?.let(::formatInt) }
            (findCachedView(ViewIds.etVal) as TextInputEditText).addTextReplacer { it.parseIntInRange(0, 100, false)?.let(::formatInt) }

            (findCachedView(ViewIds.etVal) as TextInputEditText).setOnImeAction { commitEdits() }
        }
    }

    override fun clearCache() {
        // Emptying the cache makes later lookups search the current view again instead of
        // returning views held from before.
        viewCache.clear()
    }

    override fun onAlertShown(d: AlertDialog) {
        // Stores the shown dialog's OK and Cancel buttons in the popup button holders.
        popup.button.ok.set(d.getButton(DialogInterface.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(DialogInterface.BUTTON_NEGATIVE))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets mode from the argument type. For example, an Int 0xFFFF0000 opens RGB mode with red
        // 255. An IntArray such as [200, 50, 75] opens HSV mode.
        val item = arguments?.get("item")
        when (item) {
            is Boolean -> {
                isRgbMode = item
                isEditable = false
            }
            is IntArray -> {
                isRgbMode = false
                hsvValues = item
            }
            is FloatArray -> {
                isRgbMode = false
                // Float HSV arrays are turned into whole-number values by hsvToIntArray.
                hsvValues = hsvToIntArray(item)
            }
            is Int -> {
                isRgbMode = true
                rgbColor = item
            }
            else -> {
                // A missing or unknown argument falls back to the RGB layout, shown read-only.
                isRgbMode = true
                isEditable = false
            }
        }
    }

    private val viewCache = LinkedHashMap<Int, View>()

    // Only views that were actually found are cached
    override fun findCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // A null view or an absent id returns null without caching, so a later call tries
            // again.
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    internal fun commitEdits() {
        if (isRgbMode) {
            // Empty or unparsable text counts as 0.
            val r = (findCachedView(ViewIds.etRed) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0
            val g = (findCachedView(ViewIds.etGreen) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0
            val b = (findCachedView(ViewIds.etBlue) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0

            // Color.rgb packs the channels with full alpha; for example, 255, 128, 0 gives
            // 0xFFFF8000.
            val rgb = Color.rgb(r, g, b)

            if (rgb != rgbColor)
                Event(command = "cmdColorValueEdited", value = rgb).postDelayed(0L)
        } else {
            val h = (findCachedView(ViewIds.etHue) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0
            val s = (findCachedView(ViewIds.etSat) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0
            val v = (findCachedView(ViewIds.etVal) as TextInputEditText).trimmedText.parseIntOrNull() ?: 0

            // Saturation and value are scaled to the 0 to 1 range Color.HSVToColor expects. For
            // example, 200, 50, 75 becomes [200f, 0.5f, 0.75f].
            val hsv = floatArrayOf(h.toFloat(), s / 100f, v / 100f)

            val intHsv = intArrayOf(h, s, v)

            // The change check uses the integer triple, not floats. The event carries the packed
            // color, the float HSV and the integer HSV.
            if (!intHsv.contentEquals(hsvValues)) {
                Event(command = "cmdColorValueEdited", value = Color.HSVToColor(hsv), data = hsv, secondaryPayload = intHsv).postDelayed(0L)
            }
        }

        // The dialog closes whether or not an event was posted.
        dismiss()
    }
}
