/*
 * Banner card for the video editor, one of BannerCarousel's TOUR_BANNER_ pages; tapping anywhere
 * on the card posts cmdStartVideoEdit with zero delay.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerVideoEditor : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_VIDEO_EDITOR

    override fun getLayoutId() = R.layout.fragment_tour_banner_video_editor

    override fun showBannerOffer() {
        Event("cmdStartVideoEdit").postDelayed(0L)
    }
}
