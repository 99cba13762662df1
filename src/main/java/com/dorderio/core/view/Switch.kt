/*
 * Subclasses the material switch to apply the shared default font and recolor its thumb and track.
 * Each constructor captures the thumb tint before styling and passes it to tintCompoundButton.
 * Only when that call returns true is the track tinted as well, with a 0.54 factor.
 * onAttachedToWindow repeats the tinting, passing no context to the thumb step, and setTextColor
 * swaps any color that matches the adjusted custom color.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.dorderio.core.util.withAlpha
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.tintCompoundButton
import com.dorderio.core.util.tintCompoundButtonColors
import com.google.android.material.switchmaterial.SwitchMaterial

open class Switch : SwitchMaterial {

    constructor(context: Context) : super(context) {
        applyCustomFontAndWhitelabel(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyCustomFontAndWhitelabel(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyCustomFontAndWhitelabel(context)
    }

    fun applyCustomFontAndWhitelabel(context: Context) {
        // Read before the font is applied and handed to tintCompoundButton, which sets the new
        // thumb tint through the given lambda.
        val thumb = thumbTintList
        ViewStyler.applyDefaultFont(this)
        if (tintCompoundButton(this, context, thumb, { thumbTintList = it }))
            tintCompoundButtonColors(this, context, .54F, trackTintList, { trackTintList = it })
    }

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (tintCompoundButton(this, null, thumbTintList, { thumbTintList = it }))
            tintCompoundButtonColors(this, context, .54F, trackTintList, { trackTintList = it })
    }

    override fun setTextColor(color: Int) {
        var applied = false

        // A color matching the custom color is replaced by the adjusted one, keeping the requested alpha
        context?.getCustomColorAdjusted()?.let { adjusted ->
            if (colorsMatch(adjusted, color)) {
                // Keeps the alpha byte of the requested color: for 0x80xxxxxx, (color shr 24) and
                // 0xff gives 128. The mask removes the sign bits that shr copies in for colors
                // with alpha of 128 or more.
                super.setTextColor(adjusted.withAlpha((color shr 24) and 0xff))
                applied = true
            }
        }

        if (!applied)
            super.setTextColor(color)
    }
}
