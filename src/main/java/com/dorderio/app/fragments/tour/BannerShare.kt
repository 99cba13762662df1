package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus
import com.dorderio.presentations.R

class BannerShare : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_SHARE

    override fun getLayoutId() = R.layout.fragment_tour_banner_share

    override fun showBannerOffer() {
        // Sharing designs to social networks is scheduled from the posts list.
        EventBus.getDefault().post(DrawerItem.SCHEDULE)
    }
}
