/*
 * When the fragment is active, finishes a network refresh: hides progress, shows an error or
 * updates buttons outside the editor, re-enables drag and drop, and keeps a trailing spacer page.
 * On success it can also reload the format label.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.isActive
import kotlinx.android.synthetic.main.fragment_page_order.*

internal fun refreshFromNetworkDone(order: PageOrder, errors: List<Throwable>, reloadFormatNameOnSuccess: Boolean) {
    if (order.isActive) {
        order.setMainProgressVisibility(View.GONE)

        if (errors.isNotEmpty()) {
            order.showError()
        } else {
            if (!order.isInEditor)
                order.updateButtons()
        }

        order.setupDragAndDrop()

        // Keep an empty spacer page at the end of the list
        if (order.isPageOrderEditable()) {
            // An empty list also gets a spacer, since a null id differs from 0L.
            if (order.items.lastOrNull()?.id != 0L)
                order.add(order.items.size, Page())
        }

        if (reloadFormatNameOnSuccess && errors.isEmpty())
            // If currentPage is out of range, getOrNull yields null and the label is set to null.
            order.tvPageFormat.text = order.items.getOrNull(order.currentPage)?.getFormatName(order.project, true)
    }
}
