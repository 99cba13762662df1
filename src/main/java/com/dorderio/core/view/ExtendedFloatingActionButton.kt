/*
 * Extended floating action button that rebuilds its background, ripple, stroke and text colour
 * lists in the theme or custom colour when that colour differs from the accent colour.
 * applyThemeColors runs at the end of each constructor, after the superclass has read the layout
 * attributes. It replaces only lists whose colours colorsMatch finds equal to the accent or its
 * foreground, and it keeps each entry's alpha. A setTextColor(Int) override likewise maps colours
 * that match the adjusted custom colour.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.alpha
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentForegroundColor
import com.dorderio.core.base.getAccentForegroundOrCustomColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.util.ViewStyler
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.ColorUtils2

open class ExtendedFloatingActionButton : com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton {

    companion object {
        private val noStates = intArrayOf()
        val hoveredStates = intArrayOf(android.R.attr.state_hovered)
        val checkedStates = intArrayOf(android.R.attr.state_checked)
        val checkedEnabledStates = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled)
        val checkableEnabledStates = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_enabled)

        /**
         * Each array lines up with a colour array of equal length; the empty set comes last
         * because it matches every state.
         */
        val pressedColorStates = arrayOf(View.PRESSED_STATE_SET, View.FOCUSED_STATE_SET, hoveredStates, noStates)
        val enabledColorStates = arrayOf(View.ENABLED_STATE_SET, noStates)
        /**
         * Unlike Button's list, this one has no enabled entry: the checked state, then everything
         * else.
         */
        val checkedColorStates = arrayOf(checkedStates, noStates)
        val checkableColorStates = arrayOf(checkedEnabledStates, checkableEnabledStates, View.ENABLED_STATE_SET, noStates)
    }

    constructor(context: Context) : super(context) {
        applyThemeColors(context)
    }

    fun applyThemeColors(context: Context) {
        ViewStyler.styleView(this)

        // In the layout editor only the styling above is applied.
        if (isInEditMode)
            return

        val themeColor = context.getAccentOrCustomColor()
        val accentColor = context.getAccentColor()

        // When the two colours are equal, every list stays as the superclass built it.
        if (themeColor != accentColor) {
            val themeContentColor = context.getAccentForegroundOrCustomColor()

            val bg = backgroundTintList
            // A list without an enabled entry yields 0 here; enabledColor is null only when there
            // is no background tint.
            var enabledColor = bg?.getColorForState(View.ENABLED_STATE_SET, 0)

            // A background that matches the accent becomes an enabled/default list in the theme
            // colour with the old alphas. For example, accent at 0xFF when enabled and 0x1F by
            // default gives the theme colour at 0xFF and 0x1F.
            if (bg != null && enabledColor != null && colorsMatch(accentColor, enabledColor)) {
                val accentContentColor = context.getAccentForegroundColor()
                backgroundTintList = ColorStateList(enabledColorStates, intArrayOf(
                        ColorUtils2.withAlpha(themeColor, bg.getColorForState(View.ENABLED_STATE_SET, enabledColor).alpha),
                        ColorUtils2.withAlpha(themeColor, bg.defaultColor.alpha)
                ))

                // Ripple and text are rebuilt in the theme foreground only when it differs from
                // the accent foreground.
                if (themeContentColor != accentContentColor) {
                    val ripple = rippleColor
                    enabledColor = ripple?.getColorForState(View.ENABLED_STATE_SET, 0)

                    if (ripple != null && enabledColor != null && colorsMatch(accentContentColor, enabledColor)) {
                        // The pressed, focused and hovered entries each keep their own alpha, read
                        // with the enabled colour as fallback.
                        rippleColor = ColorStateList(pressedColorStates, intArrayOf(
                                ColorUtils2.withAlpha(themeContentColor, ripple.getColorForState(View.PRESSED_STATE_SET, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeContentColor, ripple.getColorForState(View.FOCUSED_STATE_SET, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeContentColor, ripple.getColorForState(hoveredStates, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeContentColor, ripple.defaultColor.alpha)
                        ))
                    }

                    val text = textColors
                    enabledColor = text?.getColorForState(View.ENABLED_STATE_SET, 0)

                    // The text list keeps two entries, enabled and default, each with its former
                    // alpha.
                    if (enabledColor != null && colorsMatch(accentContentColor, enabledColor)) {
                        setTextColor(ColorStateList(enabledColorStates, intArrayOf(
                                ColorUtils2.withAlpha(themeContentColor, text.getColorForState(View.ENABLED_STATE_SET, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeContentColor, text.defaultColor.alpha)
                        )))
                    }
                }
            } else {
                // Here the background is rebuilt with checked and default entries. The checked
                // entry takes the theme colour at the old checked alpha, with the accent as
                // fallback, and the default entry takes the enabled colour. For example, an
                // enabled colour of 0 keeps the unchecked background transparent while a checked
                // button shows the theme colour.
                if (bg != null && (colorsMatch(accentColor, enabledColor) || bg.defaultColor == 0)) {
                    backgroundTintList = ColorStateList(checkedColorStates, intArrayOf(
                            ColorUtils2.withAlpha(themeColor, bg.getColorForState(checkedStates, accentColor).alpha),
                            enabledColor ?: themeColor
                    ))
                }

                val stroke = strokeColor
                enabledColor = stroke?.getColorForState(View.ENABLED_STATE_SET, 0)

                // A stroke that matches the accent in the enabled state is rebuilt with both
                // entries in the theme colour, keeping their alphas.
                if (stroke != null && enabledColor != null && colorsMatch(accentColor, enabledColor)) {
                    strokeColor = ColorStateList(checkedColorStates, intArrayOf(
                            ColorUtils2.withAlpha(themeColor, stroke.getColorForState(checkedStates, enabledColor).alpha),
                            ColorUtils2.withAlpha(themeColor, stroke.defaultColor.alpha)
                    ))
                } else if (stroke != null) {
                    // Only the checked state matches the accent, so the default stroke color is kept
                    if (enabledColor != null && colorsMatch(accentColor, stroke.getColorForState(checkedStates, enabledColor))) {
                        strokeColor = ColorStateList(checkedColorStates, intArrayOf(
                                ColorUtils2.withAlpha(themeColor, stroke.getColorForState(checkedStates, enabledColor).alpha),
                                stroke.defaultColor
                        ))
                    }
                }

                val text = textColors
                enabledColor = text?.getColorForState(View.ENABLED_STATE_SET, 0)

                // Accent-coloured text is rebuilt with its old alphas. When a stroke colour exists
                // it gets a two-entry enabled/default list. Otherwise it gets a four-entry list
                // that also tells checkable and checked states apart, so checking the button can
                // change the text alpha.
                if (enabledColor != null && colorsMatch(accentColor, enabledColor)) {
                    if (strokeColor != null) {
                        setTextColor(ColorStateList(enabledColorStates, intArrayOf(
                                ColorUtils2.withAlpha(themeColor, text.getColorForState(View.ENABLED_STATE_SET, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeColor, text.defaultColor.alpha)
                        )))
                    } else {
                        setTextColor(ColorStateList(checkableColorStates, intArrayOf(
                                ColorUtils2.withAlpha(themeColor, text.getColorForState(checkedEnabledStates, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeColor, text.getColorForState(checkableEnabledStates, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeColor, text.getColorForState(View.ENABLED_STATE_SET, enabledColor).alpha),
                                ColorUtils2.withAlpha(themeColor, text.defaultColor.alpha)
                        )))
                    }
                }
            }
        }
    }

    /**
     * Works like Button.setTextColor: the colour is dropped in edit mode, and otherwise a colour
     * matching the adjusted custom colour becomes that colour at the requested alpha. A null
     * context or a colour that does not match passes through unchanged.
     */
    override fun setTextColor(color: Int) {
        if (!isInEditMode) {
            var applied = false
            context?.getCustomColorAdjusted()?.let {
                if (colorsMatch(it, color)) {
                    super.setTextColor(ColorUtils2.withAlpha(it, color.alpha))
                    applied = true
                }
            }

            if (!applied)
                super.setTextColor(color)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        applyThemeColors(context)
    }
}
