package com.dorderio.app.fragments.library

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.base.PagerScreen
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.Searchable
import com.dorderio.presentations.R

/**
 * The images tab: stock photos and the user's (or workspace's) own images. A stock photo picked
 * here (OnlinePhotoPicker under parent screen IMAGES) is offered with the image options rather
 * than placed in a design.
 */
class Images : PagerScreenFragment(), Searchable {

    override val screen = Screen.IMAGES

    /** The query last searched; a typed one is searched only when submitted. */
    private var searched = ""

    override fun currentQuery() = searched

    /** The toolbar search is a new search of the page shown (its pages take "cmdNewSearchString"). */
    override fun onQueryTextSubmit(query: String): Boolean {
        searched = query
        Event("cmdNewSearchString", query, hashCode(), payload = pages.getOrNull(selectedPage)).postDelayed(0L)
        return true
    }

    /** The stock page picks for the library (its image options), not for a design. */
    override fun insertPage(index: Int, page: PagerScreen, pageFragment: ScreenFragment) {
        super.insertPage(index, page, pageFragment)
        if (page == Screen.ONLINE_PHOTO_PICKER) pageFragment.args.putString("argMediaPickingFlow", MediaPickingFlow.LIBRARY_IMAGE.name)
    }

    override fun onScreenCreated(savedInstanceState: Bundle?) {
        if (getCount() == 0) {
            addPageRes(Screen.ONLINE_PHOTO_PICKER, R.string.stock)
            addPageRes(Screen.BRAND_KIT_IMAGES, if (isInCompanyFlow()) R.string.workspace_assets else R.string.my_assets)
        }
        super.onScreenCreated(savedInstanceState)
    }
}
