package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.TourPage

/**
 * A page of the upgrade tour shown by UpgradeActivity; its layout is fragment_tour_upgrade_<page>.
 */
class UpgradeTour : TourPage() {

    override val screen = Screen.TOUR_UPGRADE

    override val screenName = "Upgrade"
}
