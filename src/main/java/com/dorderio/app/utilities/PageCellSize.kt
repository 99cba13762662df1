package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler

/**
 * The size a page of [pageSize] is shown at in one cell of this list: fitted into the cell less
 * [paddingPx] on each side and [bottomPadding] below (e.g. a label under the page), then scaled by
 * [scale]. Zero before the list is laid out.
 */
fun Recycler<*>.scaledPageSize(pageSize: Size, scale: Float = 1f, paddingPx: Int = 0, bottomPadding: Int = 0): Size =
    fitSize(pageSize, null, scale, 2 * paddingPx, 2 * paddingPx + bottomPadding)
