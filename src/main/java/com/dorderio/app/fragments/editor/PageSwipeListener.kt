/*
 * Turns a horizontal fling into a one-page move of the page-order selection, with forward deciding
 * which direction means next. The move wraps around at both ends and steps over pages for which
 * matchesPrintProduct returns true. It then clears the pressed state of the current-page view.
 */
package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent
import com.dorderio.presentations.R.id as ViewIds

class PageSwipeListener(val forward: Boolean, val order: PageOrder) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        var isTap = false

        // With forward true, a positive velocityX goes to the next page; with forward false the
        // directions swap.
        if (if(forward) velocityX > 0 else velocityX < 0) {
            var page = order.currentPage + 1
            if (order.project.matchesPrintProduct(page))
                page++
            if (page >= order.project.pages.size) page = 0
            if (order.project.matchesPrintProduct(page))
                page++
            order.reselectPage(page)
        } else if (if(forward) velocityX < 0 else velocityX > 0) {
            var page = order.currentPage - 1
            if (order.project.matchesPrintProduct(page))
                page--
            if (page < 0) page = order.project.pages.lastIndex
            if (order.project.matchesPrintProduct(page))
                page--
            order.reselectPage(page)
        }

        if (velocityX != 0f) order.findCachedView(ViewIds.rlCurrentPage)?.isPressed = false

        // The fling is reported as handled whenever velocityX is non-zero.
        return !(velocityX == 0f || isTap)
    }
}
