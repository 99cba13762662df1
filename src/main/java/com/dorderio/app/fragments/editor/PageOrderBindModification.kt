/*
 * Shapes a page-thumbnail Picasso request in three steps. Caching is disabled for projects created
 * without opening, the print product transforms the request, and transformForPage is applied last
 * with a 12 dp value and the pending flag.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.utilities.transformForPage
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class PageOrderBindModification(
    private val pageOrder: PageOrder,
    private val printProduct: PrintProduct?,
    private val position: Int,
    private val item: Page
) : (Recycler<Page>, RequestCreator, Boolean) -> Unit {
    override fun invoke(recycler: Recycler<Page>, creator: RequestCreator, any: Boolean) {
        // NO_STORE on both policies keeps the image out of the disk and memory caches.
        if (pageOrder.project.wasCreatedWithoutOpening())
            creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

        printProduct?.transformRequest(creator, position, true)

        // The pending value is pendingPreviewIds membership from the item and preview actions, or
        // the render flag when reached through the creator action.
        creator.transformForPage(item, recycler, dpToPx(12).toInt(), pending = any)
    }
}
