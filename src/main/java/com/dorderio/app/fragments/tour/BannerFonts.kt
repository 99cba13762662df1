/*
 * Banner card for fonts, one of BannerCarousel's TOUR_BANNER_ pages.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus
import com.dorderio.presentations.R

class BannerFonts : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_FONTS

    override fun getLayoutId() = R.layout.fragment_tour_banner_fonts

    /**
     * Posts a DrawerItem on the default EventBus instead of a command Event, so subscribers of
     * DrawerItem events handle the tap.
     */
    override fun showBannerOffer() {
        // Custom fonts are kept with the brand assets.
        EventBus.getDefault().post(DrawerItem.BRAND_ASSETS)
    }
}
