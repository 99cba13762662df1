/*
 * Banner card for upgrading; unlike the event-posting banners, its tap calls offerUpgrade on the
 * host activity directly, passing "Banner upgrade".
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.presentations.R

class BannerUpgrade : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_UPGRADE

    override fun getLayoutId() = R.layout.fragment_tour_banner_upgrade

    override fun showBannerOffer() {
        activity.offerUpgrade("Banner upgrade")
    }
}
