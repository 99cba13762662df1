/*
 * Builds a round action button: a FloatingActionButton nested inside a ring-shaped
 * CircularProgressIndicator, drawn over an oval stroked background, all tinted with one primary
 * colour. Size, colour and thicknesses come from styled attributes, with dp defaults. The init
 * block creates both children, so the lateinit fields are set before any public method runs.
 * Clicks go to the inner button, and progress updates animate the ring.
 */
package com.dorderio.app.widget.progressFab

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.view.setMargins

import com.dorderio.app.Styleables
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getAccentOrCustomColor
import com.dorderio.core.base.getCustomColorAdjusted
import com.dorderio.core.util.setImageTint
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.presentations.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlin.math.max

/**
 * A round button which displays its own background and foreground info based on the value of
 * [setProgressPercent].
 */
class ProgressFab @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, set, defStyleAttr) {

    lateinit var fab: FloatingActionButton

    lateinit var progress: CircularProgressIndicator

    init {
        // Reads the fab size, colour, ring thickness, border thickness and spacing by attribute
        // index; the finally block recycles the array even if a read throws.
        val array = context.theme.obtainStyledAttributes(set, Styleables.ProgressFab, 0, 0)
        val fabSize: Int
        val colorPrimary: Int
        val progressThickness: Int
        val borderThickness: Int
        val spacing: Int
        try {
            fabSize = array.getDimensionPixelSize(3, dpToPx(60f).toInt())
            // With no colour attribute, a custom adjusted colour is used if present, otherwise the
            // accent or custom colour.
            colorPrimary = array.getColor(0, getCustomColorAdjusted(context) ?: getAccentOrCustomColor(context))
            progressThickness = array.getDimensionPixelSize(2, dpToPx(2f).toInt())
            borderThickness = array.getDimensionPixelSize(4, dpToPx(3f).toInt())
            spacing = array.getDimensionPixelSize(1, dpToPx(2f).toInt())
        } finally {
            array.recycle()
        }

        elevation = 0f

        // Leaves room around the button for the progress ring and the border
        val elementsMargin = max(progressThickness, borderThickness) + spacing

        fab = FloatingActionButton(this.context).apply {
            setCustomSize(fabSize)

            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(elementsMargin)
            }

            backgroundTintList = ColorStateList.valueOf(colorPrimary)
            setImageTint(Color.WHITE)
            setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_next_24dp))
            compatElevation = 0f
            elevation = 0f
        }
        addView(fab)

        progress = CircularProgressIndicator(this.context).apply {
            trackThickness = progressThickness
            trackColor = Color.TRANSPARENT
            setIndicatorColor(colorPrimary)
            setIndicatorInset(0)
            setTrackCornerRadius(progressThickness / 2)
            // The ring spans the button plus the margin on both sides, so with the defaults it is
            // 60 + 2 × (max(2, 3) + 2) = 70dp, which encloses the button.
            indicatorSize = fabSize + 2 * elementsMargin
            elevation = 0f
        }
        addView(progress)

        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            alpha = 128
            setStroke(borderThickness, colorPrimary)
        }
    }

    /**
     * The listener is set only on the inner button, so taps on the margin and ring around it
     * trigger nothing.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) =
        fab.setOnClickListener(listener)

    /**
     * Takes a fraction where 1 means full: with a max of 100, 0.5 becomes 50, and toInt drops any
     * remainder. The ring animates to the new value.
     */
    fun setProgressPercent(percent: Float) =
        progress.setProgressCompat((percent * progress.max).toInt(), true)
}
