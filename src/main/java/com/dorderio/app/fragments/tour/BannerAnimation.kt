/*
 * Banner card for animation; its screen name starts with TOUR_BANNER_, so BannerCarousel shows it
 * as one of its pages.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerAnimation : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_ANIMATION

    override fun getLayoutId() = R.layout.fragment_tour_banner_animation

    override fun showBannerOffer() {
        Event("cmdTryAnimation").postDelayed(0L)
    }
}
