package com.dorderio.app.fragments.tour

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.core.fragment.PagerScreenFragment
import kotlinx.coroutines.launch

/**
 * A tab-less pager of feature banners, one TOUR_BANNER_* screen a page, in the order Screen
 * declares them; it moves on to the next banner by itself (switchCarousel) while its view lives.
 */
class BannerCarousel : PagerScreenFragment() {

    override val screen = Screen.BANNER_CAROUSEL

    override fun hasNoTabs() = true

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0)
            Screen.values().filter { it.name.startsWith("TOUR_BANNER_") }.forEach { banner ->
                addPageRes(banner, 0)
            }
        super.onScreenCreated(savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch { switchCarousel() }
    }
}
