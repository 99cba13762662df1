/*
 * A MaterialButtonToggleGroup that keeps each button's own corner sizes instead of the joined
 * shape the group gives its children. It also recolors buttons whose checked color equals the
 * theme accent to the accent-or-custom color. addView records each button's corners in
 * cornerOverrides by index, and applyCornerOverrides restores them after every measure pass and
 * after each removal. childOrder mirrors the children after each add, so onViewRemoved can recover
 * a removed child's index and shift the higher keys down.
 */
package com.dorderio.app.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.core.view.isGone
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.view.Button
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.shape.CornerSize
import com.dorderio.core.util.withAlpha

class MaterialButtonToggleGroupWithoutCorners : MaterialButtonToggleGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    companion object {
        // State sets for the icon tint list: checked comes first, then an empty set that matches
        // any state and so acts as the fallback.
        val iconTintStates = arrayOf(
            Button.checkedStates,
            intArrayOf() // default
        )
    }

    class CornerOverride(
        val topLeft: CornerSize,
        val topRight: CornerSize,
        val bottomRight: CornerSize,
        val bottomLeft: CornerSize
    )

    /**
     * A sparse array that stores the indices of children that have their corner sizes overridden
     * and stores the previous corner sizes of them.
     */
    val cornerOverrides = SparseArray<CornerOverride>()

    fun applyCornerOverrides() {
        children.forEachIndexed { i, child ->
            if (child.isGone || child !is MaterialButton)
                return@forEachIndexed

            val cornerOverride = cornerOverrides.get(i)

            if (cornerOverride != null) {
                child.shapeAppearanceModel = child.shapeAppearanceModel
                    .toBuilder()
                    .setTopLeftCornerSize(cornerOverride.topLeft)
                    .setTopRightCornerSize(cornerOverride.topRight)
                    .setBottomRightCornerSize(cornerOverride.bottomRight)
                    .setBottomLeftCornerSize(cornerOverride.bottomLeft)
                    .build()
            }
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        (child as? MaterialButton)?.run {
            shapeAppearanceModel?.run {
                // A negative index means append, so the key is the number of overrides already
                // stored; three buttons appended in a row get keys 0, 1 and 2.
                cornerOverrides.put(
                    if (index > -1) index else cornerOverrides.size(),
                    CornerOverride(
                        topLeftCornerSize,
                        topRightCornerSize,
                        bottomRightCornerSize,
                        bottomLeftCornerSize
                    )
                )
            }
        }

        // Skipped in the layout editor, where the theme colors are not looked up.
        if (!isInEditMode) {
            val primaryColor = child?.context.getAccentOrCustomColor()
            val themeColor = child?.context.getAccentColor()

            // Recoloring happens only when a custom color replaces the theme accent, and only
            // checked colors equal to the accent are swapped, keeping their alpha.
            if (primaryColor != themeColor) {
                (child as? MaterialButton)?.run {
                    val origTextColor = textColors.defaultColor

                    if (textColors.getColorForState(Button.checkedEnabledStates, origTextColor).colorsMatch(themeColor))
                        // The checked color's alpha comes from shr 24 and 0xff: 0x80FF0000 is a
                        // negative Int and shifts to 0xFFFFFF80, and the mask leaves 0x80, so the
                        // new color keeps alpha 128.
                        setTextColor(ColorStateList(
                            Button.checkableColorStates,
                            intArrayOf(
                                primaryColor.withAlpha((textColors.getColorForState(Button.checkedEnabledStates, origTextColor) shr 24) and 0xff),
                                textColors.getColorForState(Button.checkableEnabledStates, origTextColor),
                                textColors.getColorForState(ENABLED_STATE_SET, origTextColor),  // enabled
                                textColors.defaultColor                                          // default
                            )
                        ))

                    val origIconTint = iconTint.defaultColor

                    if (iconTint.getColorForState(Button.checkedStates, origIconTint).colorsMatch(themeColor))
                        // Only the checked state changes; every other state uses the original
                        // default tint.
                        iconTint = ColorStateList(
                            iconTintStates,
                            intArrayOf(
                                primaryColor.withAlpha((iconTint.getColorForState(Button.checkedStates, origIconTint) shr 24) and 0xff),
                                origIconTint  // unchecked
                            )
                        )
                }
            }
        }

        super.addView(child, index, params)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Runs after super.onMeasure, so the stored corners replace the shape set during the
        // group's measure pass.
        applyCornerOverrides()
    }

    /** The children in their current order, used to find a removed child's former position. */
    private val childOrder = mutableListOf<View>()

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        childOrder.clear()
        childOrder.addAll(children)
    }

    /**
     * A new array is built because rekeying in place could overwrite a key that has not moved yet.
     * After removing index 1 from keys 0, 1 and 2, the remaining keys 0 and 2 become 0 and 1.
     */
    private fun shiftCornerOverridesDown(removedIndex: Int) {
        val shifted = SparseArray<CornerOverride>()
        for (i in 0 until cornerOverrides.size()) {
            val key = cornerOverrides.keyAt(i)
            shifted.put(if (key > removedIndex) key - 1 else key, cornerOverrides.valueAt(i))
        }
        cornerOverrides.clear()
        for (i in 0 until shifted.size())
            cornerOverrides.put(shifted.keyAt(i), shifted.valueAt(i))
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)

        // Called after super.onViewRemoved, when the child is already detached, so its former
        // position comes from the recorded child order.
        val index = childOrder.indexOf(child)

        // A child missing from childOrder leaves the overrides as they are, but they are still
        // reapplied below.
        if (index > -1) {
            childOrder.removeAt(index)
            cornerOverrides.remove(index)
            shiftCornerOverridesDown(index)
        }

        applyCornerOverrides()
    }
}
