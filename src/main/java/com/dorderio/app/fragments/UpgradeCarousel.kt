package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.fragment.PagerScreenFragment

/**
 * The upgrade feature pages of UpgradeActivity (six TOUR_APP_REVIEW pages) as a tab-less pager,
 * shown above the lists of drawer items that offer an upgrade.
 */
class UpgradeCarousel : PagerScreenFragment() {

    override val screen = Screen.UPGRADE_CAROUSEL

    override fun hasNoTabs() = true

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0)
            (0..5).forEach { _ -> addPageRes(Screen.TOUR_APP_REVIEW, 0) }
        super.onScreenCreated(savedInstanceState)
    }
}
