/*
 * Shows one rounded bar per page of the attached pager in a horizontal row and fills only the bar
 * at the pager's current page with dotColor, leaving the rest transparent. Sizes and color come
 * from XML attributes read once in init. refresh() rebuilds the whole row on a posted runnable,
 * and it is queued again after attach and after state restore so the row tracks the pager's count
 * and page. In right-to-left layouts the view switches to left-to-right and rotates itself 180
 * degrees.
 */
package com.dorderio.app.widget.wormindicator

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorderio.app.R
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.Pager
import java.util.ArrayList

class WormIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var pager: Pager? = null
    private val dots: ArrayList<View> = ArrayList()

    /** Color of the selected indicator */
    private var dotColor: Int = Color.WHITE

    /** Indicators width in pixels */
    private var dotWidth: Float = 16f.dpToPx()

    /** Indicators height in pixels */
    private var dotHeight: Float = dotWidth / 2

    /** Stretch factor for the worm indicator */
    private var stretchFactor: Float = 2.5f

    /** Spacing between dots in pixels */
    private var dotSpacing: Float = 8f.dpToPx()

    private val dotContainer: LinearLayout = LinearLayout(context)

    init {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.WormIndicator).run {
                // Indices are positions in the WormIndicator styleable array; a missing attribute
                // keeps the default already in the field.
                dotColor = getColor(0, dotColor)
                dotWidth = getDimension(2, dotWidth)
                dotHeight = getDimension(1, dotHeight)
                dotSpacing = getDimension(3, dotSpacing)
                stretchFactor =
                    getFloat(4, stretchFactor)

                // The TypedArray must be recycled after reading.
                recycle()
            }
        }

        dotContainer.orientation = LinearLayout.HORIZONTAL
        addView(dotContainer, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Fills dot i's rounded background with dotColor; i must be a valid index into dots.
     */
    private fun tintDot(i: Int) {
        val dot = dots[i]
        val drawable = dot.background as? GradientDrawable
        drawable?.setColor(dotColor)

        dot.background = drawable
        dot.invalidate()
    }

    /**
     * Does nothing without a pager; otherwise the rebuild is posted to the view's message queue.
     */
    fun refresh() {
        pager ?: return

        post {
            // Drops the old bars first so repeated refreshes never stack rows.
            dots.forEach(dotContainer::removeView)

            dots.clear()

            repeat(pager!!.getCount()) { i ->
                View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // Half the height gives pill-shaped ends: with the defaults of 16dp by 8dp
                        // the radius is 4dp.
                        cornerRadius = (dotHeight / 2)
                        setSize(dotWidth.toInt(), dotHeight.toInt())
                        // Unselected bars have no fill or stroke, so only the tinted one is
                        // visible.
                        setColor(Color.TRANSPARENT)
                    }

                    layoutParams = LinearLayout.LayoutParams(
                        dotWidth.toInt(),
                        dotHeight.toInt()
                    ).apply {
                        // Half the spacing on each side, so neighbours sit a full dotSpacing
                        // apart: with 8dp, each bar gets 4dp margins.
                        leftMargin = (dotSpacing / 2).toInt()
                        rightMargin = (dotSpacing / 2).toInt()
                    }

                    dots.add(this)
                    dotContainer.addView(this)

                    if (i == pager!!.currentPage)
                        tintDot(i)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // refresh() posts again itself, so the rebuild runs two queue turns after attach.
        post {
            refresh()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Mirror the whole indicator instead of laying it out right to left
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            rotation = 180f

            // Re-lays out with the new direction; on that pass the check fails, so this runs only
            // once.
            requestLayout()
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)

        post {
            refresh()
        }
    }
}
