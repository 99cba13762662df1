/*
 * On confirming page deletion, shows the main progress and deletes the current page's design,
 * inside runIfOnlineForFragment.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.utilities.runIfOnlineForFragment

internal class PageOrderOnPageDeleteConfirm(private val order: PageOrder) : Function1<DialogInterface, Unit> {
    override fun invoke(d: DialogInterface) {
        // A null currentPage maps to -1, so getOrNull returns null and nothing is deleted; an
        // out-of-range page is skipped the same way.
        order.items.getOrNull(order.currentPage ?: -1)?.let { page ->
            runIfOnlineForFragment(order) {
                order.setMainProgressVisibility(View.VISIBLE)
                order.deleteDesign(page)
            }
        }
    }
}
