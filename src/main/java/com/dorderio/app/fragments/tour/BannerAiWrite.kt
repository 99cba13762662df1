package com.dorderio.app.fragments.tour

import com.dorderio.app.Screen
import com.dorderio.app.DrawerItem
import de.greenrobot.event.EventBus
import com.dorderio.presentations.R

class BannerAiWrite : BaseTourFragment() {

    override val screen = Screen.TOUR_BANNER_AI_WRITE

    override fun getLayoutId() = R.layout.fragment_tour_banner_ai_write

    override fun showBannerOffer() {
        // AI writing is offered inside a design, so the banner leads to the templates to start one.
        EventBus.getDefault().post(DrawerItem.CREATE)
    }
}
