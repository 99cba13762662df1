/*
 * Callback run with a laid-out view that shows the page-order showcase on it, tied to the
 * prefsShowcasePageOrder preference string.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.core.util.showShowcase
import com.dorderio.core.util.showcaseTarget
import com.dorderio.presentations.R

internal class PageOrderViewHolderLaidOut(private val pageOrder: PageOrder) : (View) -> Unit {
    override fun invoke(view: View) {
        pageOrder.showShowcase(view.showcaseTarget(R.string.long_press_and_drag_a_design_to_change_the_page_order), R.string.prefsShowcasePageOrder)
    }
}
