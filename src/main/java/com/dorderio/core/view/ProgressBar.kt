/*
 * A progress bar that, outside the layout editor, tints itself with getAccentOrCustomColor when
 * that differs from the theme accent. setColor applies one color to the indeterminate, progress
 * and secondary progress tints. It can also be called directly at any time, whether or not the
 * accent was overridden.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.UiThread
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentOrCustomColor

open class ProgressBar : android.widget.ProgressBar {
    constructor(context: Context) : super(context) {
        applyThemeColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyThemeColor(context)
    }

    constructor(context: Context, attrs: AttributeSet?,
                defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        applyThemeColor(context)
    }

    @UiThread
    fun applyThemeColor(context: Context) {
        if (isInEditMode) return

        val themeColor = getAccentColor(context)
        val newColor = getAccentOrCustomColor(context)

        if (newColor != themeColor) // Something has overridden the defaults

            // Nothing is changed when the colors are equal, so tints from attributes or styles
            // stay in place.
            setColor(newColor)
    }

    fun setColor(@ColorInt color: Int) {
        val color = ColorStateList.valueOf(color)
        indeterminateTintList = color
        progressTintList = color
        secondaryProgressTintList = color
    }
}
