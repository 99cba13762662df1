/*
 * ViewPager whose swipes can be switched off entirely, limited to one direction, or vetoed by a
 * delegate. Both onInterceptTouchEvent and onTouchEvent pass each event through isSwipeAllowed
 * first, and hand it to the ViewPager only when it passes. The direction of a move is measured
 * from the x recorded at ACTION_DOWN.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class SwitchableViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var downX = 0f
    private var movingLeft = false

    /** The last drag moved towards the next page (the finger went left). */
    val dragged: Boolean get() = movingLeft

    private var allowedSwipeDirection: SwipeDirection? = null

    private var swipingDelegate: SwipingDelegate? = null

    fun setAllowedSwipeDirection(direction: SwipeDirection) {
        allowedSwipeDirection = direction
    }

    fun setSwipingDelegate(swipingDelegate: SwipingDelegate) {
        this.swipingDelegate = swipingDelegate
    }

    private fun isSwipeAllowed(event: MotionEvent): Boolean {
        // NONE refuses every event, including ACTION_DOWN, so no downX is recorded then.
        if (allowedSwipeDirection == SwipeDirection.NONE)
            return false

        if (event.action == MotionEvent.ACTION_DOWN) {
            // The down event is always allowed so that the starting x is recorded, without asking
            // the delegate.
            downX = event.x
            return true
        }

        if (event.action == MotionEvent.ACTION_MOVE) {
            try {
                val x = event.x - downX
                movingLeft = x < 0

                // With RIGHT a finger moving right (positive x) is refused; with LEFT a finger
                // moving left is refused. A null direction allows both.
                if (x > 0 && allowedSwipeDirection == SwipeDirection.RIGHT)
                    return false

                if (x < 0 && allowedSwipeDirection == SwipeDirection.LEFT)
                    return false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A missing delegate allows the swipe; only an explicit false from canNavigate blocks it,
        // including for up and cancel events.
        return (swipingDelegate?.canNavigate() != false)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = isSwipeAllowed(event) && super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean = isSwipeAllowed(event) && super.onTouchEvent(event)
}
