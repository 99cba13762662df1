/*
 * Does the same adaptation as PageOrderBindItemAction for the preview URL load, with pending set
 * from pendingPreviewIds membership.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

class PageOrderBindPreviewAction(val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit, val item: Page) :
    (Recycler<Page>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<Page>, creator: RequestCreator) {
        modification(recycler, creator, item.id in (recycler as PageOrder).pendingPreviewIds)
    }
}
