/*
 * Banner card for background removal: BaseTourFragment's click listener on the whole card calls
 * showBannerOffer, which posts cmdStartBackgroundRemoval with a zero delay.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerBackgroundRemover : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_BACKGROUND_REMOVER

    override fun getLayoutId() = R.layout.fragment_tour_banner_background_remover

    override fun showBannerOffer() {
        Event("cmdStartBackgroundRemoval").postDelayed(0L)
    }
}
