package com.dorderio.app.fragments.tour

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.PagerScreenFragment

/**
 * A tab-less pager of feature banners, one TOUR_BANNER_* screen a page, in the order Screen
 * declares them.
 */
class BannerCarousel : PagerScreenFragment() {

    override val screen = Screen.BANNER_CAROUSEL

    override fun hasNoTabs() = true

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (count == 0)
            Screen.values().filter { it.name.startsWith("TOUR_BANNER_") }.forEach { banner ->
                addPageRes(banner, 0)
            }
        super.onScreenCreated(savedInstanceState)
    }

    /** Moves to the next banner; false when the last one is showing. */
    fun nextPage(): Boolean {
        val next = currentPage + 1
        if (next >= count) return false
        selectPage(next)
        return true
    }
}
