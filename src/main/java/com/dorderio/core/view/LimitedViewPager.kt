package com.dorderio.core.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose current item is held inside minPage..maxPage, both inclusive.
 */
class LimitedViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    var minPage = 0

    var maxPage = Int.MAX_VALUE

    /**
     * The private [ViewPager] method used to notify the listeners manually when we correct the current item.
     */
    private val onPageSelectedMethod = ViewPager::class.java.getDeclaredMethod("dispatchOnPageSelected", Int::class.javaPrimitiveType!!).apply {
        isAccessible = true
    }

    override fun setCurrentItem(item: Int) {
        if (item > maxPage || item < minPage) { // out of bounds!
            // If the pager already sits outside the range, it moves to the nearer bound: a target
            // below minPage goes to minPage, anything else to maxPage.
            if (currentItem < minPage || currentItem > maxPage) { // We're out-of-bounds already somehow!!
                super.setCurrentItem(if (item >= minPage) maxPage else minPage)
                return
            } else { // Snap back to a valid page
                // Reselecting the same page would not notify listeners, so onPageSelected is
                // dispatched by hand to undo any earlier page change.
                val currentItem = currentItem
                super.setCurrentItem(currentItem)
                onPageSelectedMethod(this, currentItem)
                return
            }
        }

        super.setCurrentItem(item)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (item > maxPage || item < minPage) { // out of bounds!
            if (currentItem < minPage || currentItem > maxPage) { // We're out-of-bounds already somehow!!
                super.setCurrentItem(if (item >= minPage) maxPage else minPage, smoothScroll)
                return
            } else { // Snap back to a valid page
                val currentItem = currentItem
                super.setCurrentItem(currentItem, smoothScroll)
                onPageSelectedMethod(this, currentItem)
                return
            }
        }

        super.setCurrentItem(item, smoothScroll)
    }

    private var lastDownX = 0f

    var lastSelectionFromSwipe = false

    /**
     * Blocks a swipe towards a page before [minPage] or after [maxPage].
     */
    private fun shouldBlockSwipe(ev: MotionEvent): Boolean {
        // Set on every touch event, so a later selection can tell it came from a swipe.
        lastSelectionFromSwipe = true // By default this is interpreted as a page selection by a simple "swipe"

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> lastDownX = ev.x
            // A positive drag means swiping right, toward the previous page. For example, a drag
            // from x=100 to x=150 on minPage is blocked.
            MotionEvent.ACTION_MOVE ->
                // If a swipe right occurred on the first item or a swipe left on the last
                return (ev.x - lastDownX > 0f && currentItem == minPage) ||
                        (ev.x - lastDownX < 0f && currentItem == maxPage)
        }

        return false
    }

    /**
     * A blocked event is neither intercepted nor handled, so the pager does not move.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) =
            !shouldBlockSwipe(ev) && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) =
            !shouldBlockSwipe(ev) && super.onTouchEvent(ev)
}
