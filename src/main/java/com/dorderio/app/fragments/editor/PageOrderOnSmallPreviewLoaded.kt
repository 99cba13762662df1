/*
 * Callback run with the order and a loading flag after a page's small preview loads. It acts only
 * once loading has finished, the page has no pending preview, it is still the current page and the
 * order is active. It then checks connectivity and, if the page is still current, may load a
 * preview URL from the arguments. It shows a status message that depends on connectivity and pings
 * the project about the missing page.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Page
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.show
import com.dorderio.core.util.args
import com.dorderio.core.util.checkConnectivity
import com.dorderio.core.util.isActive
import com.dorderio.presentations.R
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda
import kotlinx.android.synthetic.main.fragment_page_order.*

internal class PageOrderOnSmallPreviewLoaded(
    private val item: Page,
    private val position: Int,
    private val modification: (Recycler<Page>, RequestCreator) -> Unit
) : Lambda<Unit>(2), (PageOrder, Boolean) -> Unit {
    override fun invoke(order: PageOrder, loading: Boolean) {
        if (!loading && item.id !in order.pendingPreviewIds && order.currentPage == position && order.isActive)
            checkConnectivity(order) { success ->
                if (position == order.currentPage) {
                    // The argument is 1-based while position is 0-based, so an argument of 3
                    // matches position 2.
                    val editorPageIndex = order.args.getInt("argEditorCurrentPage") - 1

                    if (position == editorPageIndex) {
                        val argPreviewUrl = order.args.getString("argPreviewUrl")

                        // A null or empty URL skips the image load, but the status is still shown.
                        if (!argPreviewUrl.isNullOrEmpty())
                            order.loadImage(argPreviewUrl, order.ivPage, null, modification, null)
                    }

                    order.tvStatus?.setText(
                        if (success)
                            R.string.generating_design_preview
                        else
                            R.string.please_check_your_connection
                    )

                    order.tvStatus?.show()

                    // The page number is sent 1-based. Without an activity, the lambda returns and
                    // skips the ping.
                    order.project.pingMissing(order.activity ?: return@checkConnectivity, position + 1, item, "/877/")
                }
            }
    }
}
