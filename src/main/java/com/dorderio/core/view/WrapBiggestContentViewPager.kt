/*
 * Measures every child with an unbounded height and sizes the pager exactly to the tallest one
 * found, so pages of different heights share one fixed height. The spec changes only when a child
 * beats the running maximum; a smaller child, or one that throws, keeps the last spec.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.util.log
import java.util.concurrent.CancellationException

/**
 * A ViewPager implementation which wraps the height of the container based on the pager item with the
 * biggest content.
 */
class WrapBiggestContentViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var mHeightMeasureSpec = heightMeasureSpec
        var biggestHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            var height: Int
            var heightMeasureSpecs: Int

            try {
                // UNSPECIFIED lets each child report its natural height regardless of the parent's
                // limit.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                height = child.measuredHeight

                if (height > biggestHeight) {
                    biggestHeight = height
                    heightMeasureSpecs = MeasureSpec.makeMeasureSpec(biggestHeight, MeasureSpec.EXACTLY)
                } else {
                    // Example: children of 200, 350 and 300 pixels end with EXACTLY 350. With no
                    // children, or all at zero height, the incoming spec passes through unchanged.
                    heightMeasureSpecs = mHeightMeasureSpec
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(6, t)
                heightMeasureSpecs = mHeightMeasureSpec
            }

            mHeightMeasureSpec = heightMeasureSpecs
        }

        super.onMeasure(widthMeasureSpec, mHeightMeasureSpec)
    }
}
