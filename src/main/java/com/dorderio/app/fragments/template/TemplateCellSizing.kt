package com.dorderio.app.fragments.template

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

// Cell sizing of the nested template rows (TemplateSection): a cell's width follows the row's
// height and the template's aspect ratio, fitted into the row.

/** Gives [view] the cell [width] in pixels (-2 = wrap content). */
fun setCellWidth(width: Int, view: View) {
    val params = view.layoutParams ?: ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
    if (params.width != width || view.layoutParams !== params) {
        params.width = width
        view.layoutParams = params
    }
}

/**
 * [cellSize] scaled down (aspect ratio kept) so that a cell fits the visible width of
 * [recyclerView] less [padding] and [spacing]; unchanged while the row is not laid out or the cell
 * already fits.
 */
fun Recycler<*>.fitCellSize(cellSize: Size, recyclerView: RecyclerView, padding: Int = 0, spacing: Int = 0): Size {
    val maxWidth = recyclerView.width - padding - spacing
    if (maxWidth <= 0 || cellSize.width <= maxWidth) return cellSize
    val scale = maxWidth / cellSize.width
    return Size(cellSize.width * scale, cellSize.height * scale)
}

/**
 * Resizes the preview request [creator] to the cell of [cellSize] fitted into [recyclerView]
 * ([fitCellSize]). With [crop] the preview fills the cell, kept at its start edge ([rtl] = right);
 * otherwise it is shown whole inside the cell.
 */
fun fitToCell(
    creator: RequestCreator,
    cellSize: Size,
    recycler: Recycler<*>,
    recyclerView: RecyclerView,
    padding: Int,
    spacing: Int,
    rtl: Boolean,
    crop: Boolean
) {
    val size = recycler.fitCellSize(cellSize, recyclerView, padding, spacing)
    val width = size.width.toInt()
    val height = size.height.toInt()
    if (width <= 0 || height <= 0) return
    creator.resize(width, height)
    if (crop)
        creator.centerCrop(if (rtl) Gravity.RIGHT else Gravity.LEFT)
    else
        creator.centerInside()
}
