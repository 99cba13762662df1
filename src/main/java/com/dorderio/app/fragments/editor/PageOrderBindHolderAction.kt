/*
 * Callback run with a holder and a flag after a page image load. It acts only if the holder still
 * shows the position it was created for, and then either clears the card background or schedules
 * PageOrderBindPreviewLoad through checkConnection.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Color
import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.checkConnection
import com.squareup.picasso.RequestCreator

class PageOrderBindHolderAction(
    val item: Page,
    val position: Int,
    private val fragment: PageOrder,
    val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit
) : (PageOrder.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: PageOrder.ViewHolder, primaryThread: Boolean) {
        val order = holder.recycler as? PageOrder ?: return

        // The dataPosition check drops results for a holder already rebound elsewhere. A page
        // whose id is in pendingPreviewIds is treated as shown even when the flag is false.
        if ((primaryThread || item.id in order.pendingPreviewIds) && holder.dataPosition == position) {
            holder.previewCardView.setCardBackgroundColor(Color.TRANSPARENT)
        } else if (!primaryThread && holder.dataPosition == position) {
            fragment.checkConnection(PageOrderBindPreviewLoad(position, holder, fragment, order, item, modification))
        }
    }
}
