/*
 * Recolors a Material floating action button at construction when getAccentOrCustomColor differs
 * from the theme accent. The background tint is replaced only where its enabled color matches the
 * theme accent. In that case a changed foreground color is also carried to the ripple and the
 * image tint; otherwise only the image tint can take the new accent. Each replacement keeps the
 * alpha of the color it replaces.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.UiThread
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentForegroundColor
import com.dorderio.core.base.getAccentForegroundOrCustomColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.ColorUtils2

open class FloatingActionButton : com.google.android.material.floatingactionbutton.FloatingActionButton {
    constructor(context: Context) : super(context) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyThemeColors(context)
    }

    @UiThread
    fun applyThemeColors(context: Context) {
        // Skipped in the layout editor preview.
        if (isInEditMode) return

        val themeColor = getAccentColor(context)
        val newColor = getAccentOrCustomColor(context)

        if (newColor != themeColor) { // Something has overridden the defaults

            val tint = backgroundTintList
            var color: Int? = tint?.getColorForState(ENABLED_STATE_SET, 0)

            // Color the background where this matched the theme but not neutral colors
            if (tint != null && color != null && themeColor.colorsMatch(color)) {
                val foregroundColor = getAccentForegroundColor(context)
                // The colors follow the order of Button.enabledColorStates, and each takes
                // newColor with the alpha byte of the old color. For example, 0x80FF0000 shr 24
                // and 0xff is 0x80, so a half-transparent tint stays half-transparent.
                backgroundTintList = ColorStateList(Button.enabledColorStates, intArrayOf(
                        ColorUtils2.withAlpha(newColor, tint.getColorForState(ENABLED_STATE_SET, color) shr 24 and 0xff),
                        ColorUtils2.withAlpha(newColor, tint.defaultColor shr 24 and 0xff)))

                val newForegroundColor = getAccentForegroundOrCustomColor(context)

                if (newForegroundColor != foregroundColor) { // Something has overridden the defaults

                    val tint2 = rippleColorStateList
                    color = tint2?.getColorForState(ENABLED_STATE_SET, 0)

                    // Color the pressed state only if the foreground color was changed
                    if (tint2 != null && color != null && foregroundColor.colorsMatch(color))
                        // Four colors for pressed, focused, hovered and default, in the order of
                        // Button.pressedColorStates, each keeping the old ripple's alpha for that
                        // state.
                        setRippleColor(ColorStateList(Button.pressedColorStates, intArrayOf(
                                ColorUtils2.withAlpha(newForegroundColor, tint2.getColorForState(PRESSED_STATE_SET, color) shr 24 and 0xff),
                                ColorUtils2.withAlpha(newForegroundColor, tint2.getColorForState(FOCUSED_STATE_SET, color) shr 24 and 0xff),
                                ColorUtils2.withAlpha(newForegroundColor, tint2.getColorForState(Button.hoveredStates, color) shr 24 and 0xff),
                                ColorUtils2.withAlpha(newForegroundColor, tint2.defaultColor shr 24 and 0xff))))

                    color = imageTintList?.getColorForState(ENABLED_STATE_SET, 0)

                    // Color the foreground (e.g. text color) where this matched the theme but not neutral colors
                    if (foregroundColor.colorsMatch(color))
                        // Reached only after the background was recolored and the foreground color
                        // was changed.
                        Logger2.setImageTint(this, ColorUtils2.withAlpha(newForegroundColor, color!! shr 24 and 0xff))
                }
            } else {
                // The background did not carry the theme accent, so the icon tint itself is
                // compared to the accent. If it matches, it takes newColor with its own alpha.
                color = imageTintList?.getColorForState(ENABLED_STATE_SET, 0)

                if (themeColor.colorsMatch(color))
                    Logger2.setImageTint(this, ColorUtils2.withAlpha(newColor, color!! shr 24 and 0xff))
            }
        }
    }
}
