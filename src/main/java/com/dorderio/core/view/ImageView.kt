/*
 * An image view that swaps the theme accent for a custom one where it finds it: in the stroke, the
 * background tint, the background drawable's fill, or the image tint. applyThemeTints runs from
 * the constructor after the stroke width attribute is read. It runs again whenever the background
 * is replaced, except for the one setBackground call that follows a setBackgroundColor.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.util.AttributeSet
import androidx.annotation.UiThread
import androidx.appcompat.widget.AppCompatImageView
import com.dorderio.core.base.getAccentColor
import com.dorderio.core.base.getAccentForegroundColor
import com.dorderio.core.base.getAccentForegroundOrCustomColor
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.colorsMatch
import com.dorderio.core.R.styleable as ResourceIds
import com.dorderio.core.util.ColorUtils2

open class ImageView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Pixel width from whitelabelStrokeWidth; at zero, the background stroke is left untouched.
     */
    private var strokeWidth = 0

    /**
     * Set by setBackgroundColor so that the next setBackground skips re-theming; that call clears
     * it again.
     */
    private var backgroundColorSet = false

    init {
        attrs?.let {
            getContext().obtainStyledAttributes(it, ResourceIds.ImageView, defStyleAttr, 0).run {
                if (hasValue(ResourceIds.ImageView_whitelabelStrokeWidth))
                    strokeWidth = getDimensionPixelSize(ResourceIds.ImageView_whitelabelStrokeWidth, 0)

                recycle()
            }
        }

        applyThemeTints(context)
    }

    @UiThread
    fun applyThemeTints(context: Context) {
        if (isInEditMode) return

        val themeColor = getAccentColor(context)
        val newColor = getAccentOrCustomColor(context)

        if (newColor != themeColor) { // Something has overridden the defaults

            if (strokeWidth > 0f)
                background.let { it as? GradientDrawable }?.setStroke(strokeWidth, newColor)

            if (themeColor.colorsMatch(backgroundTintList?.defaultColor))
                Logger2.setBackgroundTint(newColor, this)
            else {
                // Checked in turn: the paint color of a ShapeDrawable, then the fill of a
                // GradientDrawable on API levels above 23. The drawable is mutated before it is
                // changed, so other users of a shared drawable keep the accent.
                background.let { it as? ShapeDrawable }?.paint?.color.let { color ->
                    if (themeColor.colorsMatch(color))
                        (background.mutate() as ShapeDrawable).paint.color = newColor
                    else {
                        if (Build.VERSION.SDK_INT > 23 && themeColor.colorsMatch(background.let { it as? GradientDrawable }?.color?.defaultColor))
                            (background.mutate() as GradientDrawable).run {
                                setColor(ColorUtils2.withAlpha(newColor, this.color!!.defaultColor shr 24 and 0xff))
                            }
                        else {
                            // No background color matched, so the image tint is the last candidate
                            // and takes the alpha of themeColor. The return then skips the
                            // foreground step below.
                            if (themeColor.colorsMatch(imageTintList?.defaultColor))
                                Logger2.setImageTint(this, ColorUtils2.withAlpha(newColor, themeColor shr 24 and 0xff))

                            return
                        }
                    }
                }
            }

            val foregroundColor = getAccentForegroundColor(context)
            val newForegroundColor = getAccentForegroundOrCustomColor(context)

            // Reached only after a background recolor; here the image tint is compared to the
            // accent foreground color instead.
            if (newForegroundColor != foregroundColor && foregroundColor.colorsMatch(imageTintList?.defaultColor))
                Logger2.setImageTint(this, newForegroundColor)
        }
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)

        if (backgroundColorSet)
            backgroundColorSet = false
        else
            applyThemeTints(context)
    }

    override fun setBackgroundColor(color: Int) {
        // The framework installs a new ColorDrawable through setBackground when the current
        // background is not one. The flag stops that call from overwriting the chosen color, while
        // an existing ColorDrawable is recolored without calling setBackground.
        if (background !is ColorDrawable)
            backgroundColorSet = true

        super.setBackgroundColor(color)
    }
}
