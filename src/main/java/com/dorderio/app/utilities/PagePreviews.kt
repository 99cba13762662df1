package com.dorderio.app.utilities

import com.dorderio.app.model.Page
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * Sizes the request for [page]'s preview to a cell of [recycler] (see [applyImageSize]: the cell
 * grows by [addToMaxWidth]/[addToMaxHeight], a broken image shows as a bitmap of
 * [colorToHideBrokenImage], fitted when [errorCanFit]) and returns that size. Pages without a size
 * use the same 300 by 150 placeholder as [loadPage].
 */
fun RequestCreator.loadPreview(
    page: Page,
    recycler: Recycler<*>,
    addToMaxWidth: Int = 0,
    addToMaxHeight: Int = 0,
    colorToHideBrokenImage: Int? = null,
    errorCanFit: Boolean = true
): Size = applyImageSize(
    Size(if (page.width > 0f) page.width else 300f, if (page.height > 0f) page.height else 150f),
    recycler,
    recycler.recyclerView,
    addToMaxWidth,
    addToMaxHeight,
    colorToHideBrokenImage,
    errorCanFit
)
