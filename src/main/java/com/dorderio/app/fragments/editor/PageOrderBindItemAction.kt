/*
 * Adapts the two-argument image callback to the shared modification, supplying as the pending flag
 * whether the page id is in pendingPreviewIds.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

class PageOrderBindItemAction(val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit, val item: Page) :
    (Recycler<Page>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<Page>, creator: RequestCreator) {
        modification(recycler, creator, item.id in (recycler as PageOrder).pendingPreviewIds)
    }
}
