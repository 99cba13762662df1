/*
 * MaterialButton that tints itself with tintMaterialButton in every constructor and swaps text
 * colours that match the custom colour. Its companion holds shared state sets for building
 * ColorStateList objects. Each state array pairs with a colour array of the same length, and a
 * lookup takes the first set that the view's state satisfies.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.alpha
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.util.tintMaterialButton
import com.google.android.material.button.MaterialButton
import com.dorderio.core.util.ColorUtils2

open class Button : MaterialButton {

    companion object {
        private val noStates = intArrayOf()
        /**
         * These platform fields have platform types, and !! gives the companion non-null values.
         */
        val enabledStates = View.ENABLED_STATE_SET!!
        val focusedStates = View.FOCUSED_STATE_SET!!
        val pressedStates = View.PRESSED_STATE_SET!!
        val hoveredStates = intArrayOf(android.R.attr.state_hovered)
        val checkedStates = intArrayOf(android.R.attr.state_checked)
        /**
         * A state set matches only when the view has every listed state, so this one needs
         * checkable, checked and enabled together.
         */
        val checkedEnabledStates = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled)
        val checkableEnabledStates = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_enabled)

        /**
         * The empty set matches any state, so it must stay last; placed earlier, it would hide
         * every entry after it.
         */
        val pressedColorStates = arrayOf(pressedStates, focusedStates, hoveredStates, noStates)
        val enabledColorStates = arrayOf(enabledStates, noStates)
        val checkedColorStates = arrayOf(checkedStates, enabledStates, noStates)
        val checkableColorStates = arrayOf(checkedEnabledStates, checkableEnabledStates, enabledStates, noStates)

        // Single states, to read a colour of a state list for that state (getColorForState).
        val stateDisabled = intArrayOf(-android.R.attr.state_enabled)
        val statePressed = intArrayOf(android.R.attr.state_pressed)
        val stateFocused = intArrayOf(android.R.attr.state_focused)
        val stateHovered = intArrayOf(android.R.attr.state_hovered)
        val stateChecked = intArrayOf(android.R.attr.state_checked)
        val stateSelected = intArrayOf(android.R.attr.state_selected)
        val stateActivated = intArrayOf(android.R.attr.state_activated)

        // State sets of colour lists, each ending with the default (empty) state.
        /** Disabled, default. */
        val disabledStates = arrayOf(stateDisabled, noStates)
        /** Pressed, focused, hovered, default. */
        val rippleStates = arrayOf(statePressed, stateFocused, stateHovered, noStates)
        /** Checked, disabled, default. */
        val checkedDisabledStates = arrayOf(stateChecked, stateDisabled, noStates)
        /** Selected, activated, disabled, default. */
        val selectableStates = arrayOf(stateSelected, stateActivated, stateDisabled, noStates)
    }

    constructor(context: Context) : super(context) {
        tintMaterialButton(this, context)
    }

    /**
     * In edit mode the colour is dropped. Otherwise a colour that colorsMatch treats as the
     * adjusted custom colour is replaced by that custom colour at the requested alpha, and any
     * other colour passes through. For example, a matching colour with alpha 0x80 gives the custom
     * colour with alpha 0x80.
     */
    override fun setTextColor(color: Int) {
        if (!isInEditMode) {
            var applied = false
            // A null context or no custom colour leaves applied false, so the requested colour is
            // used.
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
        tintMaterialButton(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        tintMaterialButton(this, context)
    }
}
