package com.dorderio.app.fragments.library

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.presentations.R

/**
 * The images tab: stock photos and the user's (or workspace's) own images. A stock photo picked
 * here (OnlinePhotoPicker under parent screen IMAGES) is offered with the image options rather
 * than placed in a design.
 */
class Images : PagerScreenFragment() {

    override val screen = Screen.IMAGES

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0) {
            addPageRes(Screen.ONLINE_PHOTO_PICKER, R.string.stock)
            addPageRes(Screen.BRAND_KIT_IMAGES, if (isInCompanyFlow()) R.string.workspace_assets else R.string.my_assets)
        }
        super.onScreenCreated(savedInstanceState)
    }
}
