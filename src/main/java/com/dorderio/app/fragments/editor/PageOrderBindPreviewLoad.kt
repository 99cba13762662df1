/*
 * Runs when checkConnection calls back with a flag, and does nothing unless the holder still shows
 * this position. It may load the editor's preview URL into the holder, and then asks the project
 * to ping for the page image.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.args
import com.squareup.picasso.RequestCreator

class PageOrderBindPreviewLoad(
    private val position: Int,
    private val holder: PageOrder.ViewHolder,
    private val fragment: PageOrder,
    private val order: PageOrder,
    private val item: Page,
    private val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(primaryThread: Boolean) {
        if (position == holder.dataPosition) {
            // argEditorCurrentPage is 1-based while position is 0-based, so page 3 in the
            // arguments matches position 2. Only that page gets the preview URL, only when the
            // flag is true, and never when the URL is empty.
            if (position == fragment.args.getInt("argEditorCurrentPage") - 1 && primaryThread) {
                fragment.args.getString("argPreviewUrl")?.let { url ->
                    if (url.isNotEmpty())
                        holder.loadImageUrl(url, holder.ivPage, holder, PageOrderBindPreviewAction(modification, item))
                }
            }

            val project = order.project
            // pingMissing receives the 1-based page number and is skipped when there is no valid
            // activity.
            order.validActivity?.let { activity ->
                project.pingMissing(activity, position + 1, item, "/344/")
            }
        }
    }
}
