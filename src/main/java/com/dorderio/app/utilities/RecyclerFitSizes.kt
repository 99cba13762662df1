package com.dorderio.app.utilities

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler

/**
 * [cellSize] scaled down (aspect ratio kept) so that a cell fits the width of [recycler] less
 * [spacing] and the height the list shows below its top padding ([offset] is the top padding less
 * the list's height) less [spacing]; unchanged while the list is not laid out or the cell fits.
 */
fun Recycler<*>.scaledCellSize(cellSize: Size, recycler: RecyclerView, spacing: Int, offset: Int): Size {
    val maxWidth = recycler.width - spacing
    val maxHeight = -offset - spacing
    if (maxWidth <= 0 || maxHeight <= 0) return cellSize
    val scale = minOf(1f, maxWidth / cellSize.width, maxHeight / cellSize.height)
    return Size(cellSize.width * scale, cellSize.height * scale)
}

/**
 * [size] fitted (aspect ratio kept) into [width] pixels across and the height of this list; zero
 * before the list is laid out.
 */
fun Recycler<*>.scaleToFit(size: Size, width: Int): Size =
    fitSize(size, Size(width, recyclerView.height))
