package com.dorderio.app.utilities

import com.dorderio.app.model.Page
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Resizes the request for [page]'s image to fit a cell of [recycler] less [padding] and returns the
 * fitted size; a [pending] preview (still being generated) is kept out of the memory cache, so the
 * finished one replaces it (see resizeForRecycler).
 */
fun RequestCreator.transformForPage(page: Page, recycler: Recycler<*>, padding: Int, pending: Boolean): Size =
    resizeForRecycler(Size(page.width, page.height), recycler, padding, useCache = !pending)
