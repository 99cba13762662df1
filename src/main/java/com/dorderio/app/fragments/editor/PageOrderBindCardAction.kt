/*
 * Binds one page's thumbnail into a page-order card. It resets the card background and builds one
 * PageOrderBindModification that both loading paths share. It then either renders a raw PDF page
 * locally or loads the page image from its URL, so either way the request is shaped the same way.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.render

class PageOrderBindCardAction(
    private val viewHolder: PageOrder.ViewHolder,
    private val order: PageOrder,
    private val position: Int,
    private val item: Page,
    private val printProduct: PrintProduct?
) : () -> Unit {
    override fun invoke() {
        val modification = PageOrderBindModification(order, printProduct, position, item)

        // Restores the preview background, because PageOrderBindHolderAction turns it transparent
        // once a preview has shown and the holder can be rebound to another page.
        viewHolder.previewCardView.setCardBackgroundColor(viewHolder.previewBackgroundColor)

        // Raw PDF pages are rendered at RenderSize.SMALL, and nothing is loaded when the fragment
        // has no activity.
        if (order.project.isRawPdf()) {
            order.activity?.let { activity ->
                activity.render(
                    order.project, position, viewHolder.ivPage, RenderSize.SMALL
                ) { creator, primaryThread ->
                    PageOrderBindCreatorAction(viewHolder, modification)(creator, primaryThread)
                }
            }
        } else {
            // The "/344/" segment matches the one PageOrderBindPreviewLoad passes to pingMissing,
            // so both refer to the same image variant.
            viewHolder.loadImageUrl(item.getUrl("/344/"), viewHolder.ivPage, viewHolder, PageOrderBindItemAction(modification, item), PageOrderBindHolderAction(item, position, order, modification))
        }
    }
}
