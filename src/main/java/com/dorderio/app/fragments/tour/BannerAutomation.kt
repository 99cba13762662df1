/*
 * Banner card for template automation, one of BannerCarousel's pages; tapping the card posts the
 * cmdShowTemplateAutomationIntro event with a zero delay.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.presentations.R

class BannerAutomation : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_AUTOMATION

    override fun getLayoutId() = R.layout.fragment_tour_banner_automation

    override fun showBannerOffer() {
        Event("cmdShowTemplateAutomationIntro").postDelayed(0L)
    }
}
