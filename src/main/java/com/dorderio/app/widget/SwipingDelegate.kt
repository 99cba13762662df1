package com.dorderio.app.widget

/**
 * Lets a pager's host veto swiping between pages (SwitchableViewPager asks it on every gesture),
 * e.g. while the current page has errors.
 */
interface SwipingDelegate {
    fun canNavigate(): Boolean
}
