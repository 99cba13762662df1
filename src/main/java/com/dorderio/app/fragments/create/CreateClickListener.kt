package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.core.base.Pager
import com.dorderio.core.fragment.ScreenFragment

/**
 * A click told apart by [kind], on a view of [owner]:
 * 27 (a [Pager]'s tab whose pager limits the reachable pages): selects the tab's page through the
 * pager, so a page outside the allowed range is refused and the tabs stay on the current page;
 * 2 (the preview area of [ImageViewer]): closes the viewer;
 * 5 (the page of [ViewerPage]): goes back to the first page of the viewer's pager (the overview).
 */
class CreateClickListener(private val owner: Any, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            27 -> {
                val pager = owner as? Pager ?: return
                val tabLayout = pager.tabLayout ?: return
                val index = (0 until tabLayout.tabCount).firstOrNull { tabLayout.getTabAt(it)?.view == v } ?: return
                pager.selectPage(index)
            }
            2 -> (owner as? ScreenFragment)?.goBack2()
            5 -> (owner as? ScreenFragment)?.pager?.selectPage(0)
        }
    }
}
