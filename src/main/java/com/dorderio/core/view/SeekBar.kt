/*
 * Subclasses the AppCompat seek bar so each constructor calls applyAccentTint, which recolors the
 * bar only when the app's accent-or-custom color differs from the plain accent color.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentOrCustomColor

open class SeekBar : AppCompatSeekBar {

    constructor(context: Context) : super(context) {
        applyAccentTint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAccentTint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyAccentTint(context)
    }

    /**
     * Tints all parts of the seek bar with the custom color when it differs from the accent color.
     */
    fun applyAccentTint(context: Context) {
        // Skipped in the layout editor, where these color lookups are not run.
        if (!isInEditMode) {
            val accentColor = context.getAccentColor()
            val iconActiveColor = context.getAccentOrCustomColor()

            // When both colors are equal, the theme's default tints are left untouched.
            if (iconActiveColor != accentColor) {
                val tintList = ColorStateList.valueOf(iconActiveColor)
                indeterminateTintList = tintList
                progressTintList = tintList
                secondaryProgressTintList = tintList
                thumbTintList = tintList

                // tickMarkTintList exists only from API 24, so older devices keep their default
                // tick mark tint.
                if (Build.VERSION.SDK_INT >= 24)
                    tickMarkTintList = tintList
            }
        }
    }
}
