package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerAnnotation : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_ANNOTATION

    override fun getLayoutId() = R.layout.fragment_tour_banner_annotation

    override fun showBannerOffer() {
        // Annotating happens in the PDF editor, so the banner opens that.
        Event("cmdStartPdfEdit").postDelayed(0L)
    }
}
