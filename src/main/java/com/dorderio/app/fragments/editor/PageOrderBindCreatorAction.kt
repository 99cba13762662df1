/*
 * Gates render callbacks for PDF pages. The shared request modification runs only while the
 * holder's recycler is a PageOrder that isActive reports as active, and the flag it receives is
 * passed on as the pending value.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.isActive
import com.squareup.picasso.RequestCreator

class PageOrderBindCreatorAction(
    private val holder: PageOrder.ViewHolder,
    private val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit
) : (RequestCreator, Boolean) -> Unit {
    override fun invoke(creator: RequestCreator, primaryThread: Boolean) {
        if ((holder.recycler as? PageOrder)?.isActive() == true)
            // The elvis return skips the call if the recycler has become null since the check.
            modification(holder.recycler ?: return, creator, primaryThread)
    }
}
