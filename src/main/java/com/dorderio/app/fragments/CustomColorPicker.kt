/*
 * Builds a color-picking screen that keeps a hue slider, a saturation/value square, a hex text
 * field and RGB/HSV labels in step around one current color, then sends the chosen color or
 * transparent through a CmdPick handler. Programmatic updates raise one-shot ignore flags first,
 * so the listener they trigger skips one callback instead of feeding the change back into the
 * other views. setCurrentColor moves both pickers through setHsv and then refreshes the labels
 * through updateColorViews. Arguments read in onCreate decide whether the no-color button is shown
 * and what the RGB button forwards.
 */
package com.dorderio.app.fragments

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.editor.onSeekBarChange
import com.dorderio.app.utilities.hsvToIntArray
import com.dorderio.app.fragments.editor.ColorsType.Companion.defaultColors as presetColors
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.app.utilities.tintBackground as tintDrawable
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.getDecimalFormatSymbols
import com.dorderio.core.base.formatColorHex
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.fragmentAccentOrCustomColor
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.TooltipLongClickListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.args
import com.dorderio.core.util.isVisibleToUser
import com.dorderio.core.util.logException
import com.dorderio.core.util.percentChar
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.fragment_custom_color_picker.*
import java.util.concurrent.CancellationException
import kotlin.math.round

class CustomColorPicker : ScreenFragment() {
    /**
     * Each ignore flag is set just before a programmatic change, and the matching listener clears
     * it on its next call and skips its work once.
     */
    private var ignoreHexChange = false
    private var ignoreSatValChange = false
    private var ignoreHueChange = false
    private var ignoreHueTextChange = false
    /**
     * Starts at 0, so a first setCurrentColor(0) changes nothing.
     */
    private var currentColor = 0
    private var disableNoColorOption = false
    /**
     * Integer H, S, V of the color shown, which the HSV button forwards.
     */
    private var hsv = intArrayOf(0, 0, 0)
    private var showBrandKitAndAddToRecent = true

    override val screen = Screen.CUSTOM_COLOR_PICKER

    override fun getLayoutRes(): Int = R.layout.fragment_custom_color_picker

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        colorPicker.button.done.set(bPick)
        colorPicker.button.noColor.set(bNoColor)
        colorPicker.button.hsv.set(bHsv)
        colorPicker.button.rgb.set(bRgb)
        colorPicker.button.clearHex.set(bClear)
        colorPicker.textField.hex.set(etHex)
        colorPicker.slider.hue.set(huePicker)
        colorPicker.slider.satVal.set(satValPicker)

        val argItem = args.getInt("item")

        if (argItem != 0)
            vOldColorPreviewBox.setBackgroundColor(argItem)
        else {
            flOldColorPreviewBox.visibility = View.INVISIBLE
            ivArrowRight.visibility = View.INVISIBLE
        }

        etHex.run {
            filters = arrayOf(InputFilter.AllCaps())

            // A programmatic setText raises ignoreHexChange, so the replacer returns null for that
            // edit. User input keeps only uppercase hex digits, at most eight, and is parsed with
            // argument 3. Any color that parse yields becomes current.
            addTextReplacer { s ->
                    if (ignoreHexChange) {
                        ignoreHexChange = false
                        null
                    } else {
                        s.replace(Regex("[^0-9A-F]+"), "").let {
                            if (it.length > 8) it.substring(0, 8) else it
                        }.also {
                            it.parseColorOrNull(3)?.let { color -> setCurrentColor(color) }
                        }
                    }
                }
        }

        bClear.setOnClickListener {
            etHex.setText("")
        }

        huePicker.onSeekBarChange { progress, _ ->
            if (isVisibleToUser) {
                // Other throwables are logged here, and cancellation is rethrown so it still
                // propagates.
                try {
                    // When setHsv moved the slider, it has already given the square the exact
                    // float hue.
                    if (ignoreHueChange)
                        ignoreHueChange = false
                    else
                        satValPicker.setHue(progress.toFloat())

                    if (ignoreHueTextChange)
                        ignoreHueTextChange = false
                    else
                        tvHue.text = "H: ${progress.formatInt()} ${Typography.degree}"
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    logException(6, t)
                }
            }
        }
        huePicker.setBitmapGenerationFailedListener {
            // Retry generating the hue bitmap at the picker's current size
            activity?.runOnUiThread {
                // Reads the size at retry time and skips the retry if the view has gone.
                huePicker?.let { it.generateHueBitmap(it.measuredWidth, it.measuredHeight) }
            }
        }

        satValPicker.setOnColorSelectedListener { color, _ ->
            if (ignoreSatValChange)
                ignoreSatValChange = false
            else
                updateColorViews(color)
        }

        huePicker.setColorPickerCompatScrollView(sv)
        satValPicker.setColorPickerCompatScrollView(sv)

        bHsv.setOnClickListener {
            findNavigationControllerWhoCan(CmdPick::class)?.onCommand(
                arg3 = CmdPick::class.co?.input,
                arg4 = hsv
            )
        }

        bRgb.setOnClickListener {
            // Sends currentColor, not hsv, along with the flag read in onCreate.
            findNavigationControllerWhoCan(CmdPick::class)?.onCommand(
                arg3 = CmdPick::class.co?.input,
                arg4 = currentColor,
                arg5 = mapOf(keyColorDialogShowBrandKitAndAddToRecent to showBrandKitAndAddToRecent)
            )
        }

        bPick.setOnClickListener {
            findNavigationControllerWhoCan(CmdPick::class)?.onCommand(
                arg0 = CmdPick::class.co?.output,
                arg1 = currentColor
            )
        }

        if (disableNoColorOption) {
            bNoColor.visibility = View.GONE
        } else {
            // Tints the circle from white against the activity's background color.
            ivNoColorCircle.background.tintDrawable(Color.WHITE, activity.backgroundColor, activity)

            bNoColor.setOnLongClickListener(TooltipLongClickListener(R.string.transparent, bNoColor))
            bNoColor.setOnClickListener {
                findNavigationControllerWhoCan(CmdPick::class)?.onCommand(
                    arg0 = CmdPick::class.co?.output,
                    arg1 = Color.TRANSPARENT
                )
            }
        }

        var initialColor = argItem
        var presets: List<Int>? = null
        var presetIndex = 0

        // No color and greys give no hue, so fall back to the preset colors and finally the accent color
        while (initialColor == 0 || Color.red(initialColor) == Color.green(initialColor) && Color.green(initialColor) == Color.blue(initialColor)) {
            val list = presets ?: presetColors().also { presets = it }

            if (presetIndex >= list.size) {
                initialColor = fragmentAccentOrCustomColor
                break
            }

            initialColor = list[presetIndex++]
        }

        val initialHsv = FloatArray(3).also { Color.colorToHSV(initialColor, it) }

        // Example: 0xFF000022 gives V = 34/255 ≈ 0.13, so S and V become 1 and the start color
        // becomes 0xFF0000FF with the same hue of 240.
        if (initialHsv[1] < 0.2 || initialHsv[2] < 0.2) {
            // Too pale or too dark for a useful preview in the sat-val picker
            initialHsv[1] = 1f
            initialHsv[2] = 1f
            initialColor = Color.HSVToColor(initialHsv)
        }

        // currentColor and the preview keep the passed color. The flag stops the hue label from
        // being rewritten with the substituted color's hue.
        if (argItem != initialColor && argItem != 0) {
            // Show the passed color while the pickers start from a colorful one
            updateColorViews(argItem)
            ignoreHueTextChange = true
            setHsv(FloatArray(3).also { Color.colorToHSV(initialColor, it) })
        } else
            setCurrentColor(initialColor)
    }

    override fun onUserVisibilityChanged(isVisible: Boolean) {
        if (isVisible)
            // Redraws the hue slider 10 ms after the screen becomes visible.
            huePicker.postInvalidateDelayed(10L)
    }

    private fun setHsv(hsv: FloatArray) {
        // Blocks the square from updating a hex value while it is moved to a color it did not
        // pick.
        satValPicker.setCanUpdateHexVal(false)
        ignoreSatValChange = true
        ignoreHueChange = true
        satValPicker.setSaturationAndValue(hsv[1], hsv[2], false)
        // The slider takes an integer, for example 239.6 becomes 240, so the square gets the exact
        // hue on the next line.
        huePicker.setProgress(round(hsv[0].toDouble()).toInt())
        satValPicker.setHue(hsv[0])
    }

    fun setCurrentColor(color: Int) {
        // Repeating the same color does nothing, which keeps the hex field from feeding the same
        // value back.
        if (currentColor != color) {
            // Set before setHsv, so currentColor is already current during the picker callbacks.
            currentColor = color
            val newHsv = FloatArray(3).also { Color.colorToHSV(color, it) }
            setHsv(newHsv)

            updateColorViews(color)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateColorViews(
        color: Int,
        newHsv: IntArray = hsvToIntArray(FloatArray(3).also { Color.colorToHSV(color, it) }),
        updateHexAndRgb: Boolean = true
    ) {
        vNewColorPreviewBox.setBackgroundColor(color)
        currentColor = color
        hsv = newHsv

        // The percent sign comes from the locale's decimal format symbols.
        val p = getDecimalFormatSymbols().percentChar.toString()

        tvSat.text = "S: ${newHsv[1].formatInt()} $p"
        tvVal.text = "V: ${newHsv[2].formatInt()} $p"

        if (updateHexAndRgb) {
            val hex = etHex.trimmedText.parseColorOrNull(6)

            // Rewrites the field only when its text, parsed with argument 6, differs from color.
            // This leaves the user's own matching input untouched and avoids a loop with the
            // replacer above.
            if (hex != color) {
                ignoreHexChange = true
                // Drops the first character of the formatted hex before showing it.
                etHex.setText(color.formatColorHex().substring(1))
            }

            tvRed.text = "R: ${Color.red(color).formatInt()}"
            tvGreen.text = "G: ${Color.green(color).formatInt()}"
            tvBlue.text = "B: ${Color.blue(color).formatInt()}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments keep the field defaults: the flag is shown, and the no-color option
        // stays enabled. onCreate runs before the view is built, so onCreateView sees these
        // values.
        showBrandKitAndAddToRecent = args.getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        disableNoColorOption = args.getBoolean("argDisableNoColorOption", disableNoColorOption)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdColorValueEdited" -> if (isVisibleToUser) {
                val payload = event.payload

                if (payload != null) {
                    // The payload must be a FloatArray of HSV and the secondary payload an
                    // IntArray. This path skips setCurrentColor's equality check.
                    setHsv(payload as FloatArray)
                    updateColorViews(event.value, event.secondaryPayload as IntArray)
                } else
                    setCurrentColor(event.value)
            }
        }
    }
}
