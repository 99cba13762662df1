/*
 * Sizes the pager to the height of the page at selectedPosition only. The PageChangeListener
 * registered by both constructors stores each newly selected position and requests a layout. That
 * makes onMeasure measure the new page and pass an exact height to the superclass.
 * onMeasuredListener is invoked in each measure pass whose resulting height spec has a nonzero
 * size.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.util.log
import java.util.concurrent.CancellationException

/**
 * A ViewPager implementation which wraps the height of the container based on the current pager
 * item.
 */
class WrapContentViewPager : ViewPager {

    constructor(context: Context) : super(context) {
        addOnPageChangeListener(PageChangeListener())
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addOnPageChangeListener(PageChangeListener())
    }


    /**
     * Called from onMeasure before the superclass measures, on every pass with a nonzero height
     * size, so it can fire many times.
     */
    var onMeasuredListener: (() -> Unit)? = null

    /**
     * The position of the current pager item.
     */
    private var selectedPosition = 0


    /**
     * @see PageChangeListener
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = 0

        try {
            val adapter = adapter

            if (adapter != null && adapter.count > 0) {
                // The adapter's item may be a View or a Fragment; a fragment whose view is not yet
                // created yields null and leaves the height at 0.
                val view = adapter.instantiateItem(this, selectedPosition).let {
                    if (it is View) {
                        it
                    } else {
                        (it as? Fragment)?.view
                    }
                }

                if (view != null) {
                    view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    height = view.measuredHeight
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            log(6, t)
        }

        // Example: a page measuring 480 pixels gives EXACTLY 480, while a height of 0 falls back
        // to the spec the parent passed in.
        val heightMeasureSpecs = if (height > 0)
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        else
            heightMeasureSpec

        if (MeasureSpec.getSize(heightMeasureSpecs) > 0)
            onMeasuredListener?.invoke()

        super.onMeasure(widthMeasureSpec, heightMeasureSpecs)
    }


    /**
     * @see WrapContentViewPager.onMeasure
     */
    inner class PageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageSelected(position: Int) {
            selectedPosition = position
            // Without a new layout pass the pager would keep the previous page's height.
            requestLayout()
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) = Unit

        override fun onPageScrollStateChanged(state: Int) = Unit
    }
}
