package com.dorderio.app.utilities

import com.dorderio.app.model.Page
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.core.util.withNoCache
import com.squareup.picasso.RequestCreator

/**
 * Sets up the request for [page]'s image in [recycler]: the page's size (300 x 150 when it has
 * none, as loadPage does) fitted into [maxWidth] x [maxHeight], with a [color] box of that size
 * while it loads or when it fails. A [regenerated] page image skips the caches, since the one
 * they hold is out of date. Returns the fitted size.
 */
fun loadPageImage(
    creator: RequestCreator,
    page: Page,
    recycler: Recycler<*>,
    maxWidth: Int,
    maxHeight: Int,
    color: Int? = null,
    regenerated: Boolean = false
): Size {
    if (regenerated)
        creator.withNoCache()

    val pageSize = Size(if (page.width > 0f) page.width else 300f, if (page.height > 0f) page.height else 150f)
    val size = fitSize(pageSize, Size(maxWidth.toFloat(), maxHeight.toFloat()))

    if (size.width >= 1f && size.height >= 1f) {
        creator.resizeTo(size.width, size.height).centerInside()
        creator.withBrokenImageFallback(createColorBitmapDrawable(recycler.recyclerView.context, size, color), true)
    }
    return size
}

/** [page]'s image fitted to [maxWidth] (any height). */
fun RequestCreator.loadPageImage(page: Page, recycler: Recycler<*>, maxWidth: Int): Size =
    loadPageImage(this, page, recycler, maxWidth, Int.MAX_VALUE)
