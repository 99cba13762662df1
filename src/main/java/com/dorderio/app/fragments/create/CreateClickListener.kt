package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.core.base.Pager

/**
 * Click handling of a tab of [pager] whose pager limits the reachable pages: the click selects the
 * tab's page through the pager, so a page outside the allowed range is refused and the tabs stay
 * on the current page. [kind] tells the pager's tab listeners apart for the callers; the listener
 * has this one action.
 */
class CreateClickListener(private val pager: Pager, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        val tabLayout = pager.tabLayout ?: return
        val index = (0 until tabLayout.tabCount).firstOrNull { tabLayout.getTabAt(it)?.view == v } ?: return
        pager.selectPage(index)
    }
}
