/*
 * Banner card for images; a tap posts DrawerItem.IMAGES on the default EventBus, where DrawerItem
 * subscribers pick it up.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus
import com.dorderio.presentations.R

class BannerImages : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_IMAGES

    override fun getLayoutId() = R.layout.fragment_tour_banner_images

    override fun showBannerOffer() {
        EventBus.getDefault().post(DrawerItem.IMAGES)
    }
}
