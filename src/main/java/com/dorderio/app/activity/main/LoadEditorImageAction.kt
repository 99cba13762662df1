/*
 * Adjusts a Picasso request for an editor page image before it loads. It sets caching, applies the
 * print product's transform and can add a broken-image placeholder.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.model.Page
import com.dorderio.app.utilities.fittedSize
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.model.PrintProduct
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToScreen
import com.dorderio.core.util.withBrokenImageFallback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

internal class LoadEditorImageAction(private val activity: DesignEditorActivity, private val event: Event, private val page: Page) : ((Recycler<*>, RequestCreator) -> Unit) {

    override fun invoke(handler: Recycler<*>, requestCreator: RequestCreator) {
        // For projects created without opening, this request stores nothing in either the disk or
        // the memory cache.
        if (activity.project?.wasCreatedWithoutOpening() == true)
            requestCreator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

        // currentPage is one-based, so page 3 passes index 2 to the print product's transform.
        activity.project?.printProduct?.transformRequest(requestCreator, activity.currentPage - 1)

        val resizeTo = requestCreator.resizeToScreen()
        // Only an explicit false flag adds the fallback, so a null or true flag leaves it off. The
        // placeholder takes the page's width and height fitted into the screen resize bounds.
        if (event.flag == false) {
            requestCreator.withBrokenImageFallback(
                placeholderDrawable(
                    activity,
                    fittedSize(
                        page.width,
                        page.height,
                        resizeTo.x,
                        resizeTo.y
                    ),
                    null
                ), true
            )
        }
    }
}
