/*
 * Opens a tapped page. Raw-PDF projects open the PDF page viewer. Other projects launch
 * DesignEditorActivity with a JS call that moves the editor to that page's design. The suspend
 * invoke does nothing while the main progress view is visible or while position is outside
 * project.pages.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import androidx.core.view.isVisible
import com.dorderio.app.model.Event
import com.dorderio.app.R
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.utilities.openPdfPage
import com.dorderio.core.activity.ContainerActivity
import org.jetbrains.anko.internals.AnkoInternals

internal class PageOrderOnPageOpen(
    private val order: PageOrder,
    private val position: Int
) {
    suspend operator fun invoke() {
        if (order.findCachedView(R.id.progressMain)?.isVisible != true && position in 0..order.project.pages.lastIndex) {
            if (order.project.isRawPdf) {
                order.toolbarActivity?.openPdfPage(order.project, "page_order_screen")
            } else if (position in 0..order.items.lastIndex) {
                // isInEditor is true only when an activity exists and is not a ContainerActivity.
                order.isInEditor = order.activity?.let { it !is ContainerActivity } ?: false

                val jsString = "AppBridge.editor.call('page', 'move_to', {'design_id': ${order.items[position].remoteId}} )"

                // argEditorCurrentPage is one-based: position 0 sends 1.
                val params = arrayOf<Pair<String, Any?>>(
                    "argProject" to order.project.cacheKey,
                    "argEditorCurrentPage" to position + 1,
                    "argOnEditorLoadedJsStringToRun" to jsString
                )
                // With no activity attached, returns before anything is launched.
                val intent = order.activity?.let { AnkoInternals.createIntent(it, DesignEditorActivity::class.java, *params) } ?: return

                // Inside a ContainerActivity, posts cmdDestroyEditor and then starts the editor
                // for result 9100. Otherwise the flags bring an already running editor to the
                // front instead of stacking a new one.
                if (order.activity is ContainerActivity) {
                    Event("cmdDestroyEditor").postDelayed(0L)
                    order.startActivityForResult(intent, 9100, null)
                } else {
                    order.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
            }
        }
    }
}
