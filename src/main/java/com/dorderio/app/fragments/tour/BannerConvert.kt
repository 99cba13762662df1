/*
 * Banner card for converting; a tap anywhere on its view posts cmdShowConvertScreen, the same way
 * the other event-based banners do.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerConvert : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_CONVERT

    override fun getLayoutId() = R.layout.fragment_tour_banner_convert

    override fun showBannerOffer() {
        Event("cmdShowConvertScreen").postDelayed(0L)
    }
}
