/*
 * Banner card for the PDF editor; it posts the same cmdStartPdfEdit event as BannerAnnotation, so
 * a tap on either card sends the same command.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerPdfEditor : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_PDF_EDITOR

    override fun getLayoutId() = R.layout.fragment_tour_banner_pdf_editor

    override fun showBannerOffer() {
        Event("cmdStartPdfEdit").postDelayed(0L)
    }
}
