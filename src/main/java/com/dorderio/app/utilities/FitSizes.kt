package com.dorderio.app.utilities

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.math.max

/**
 * [size] scaled to fit inside [bounds] with its aspect ratio kept, then scaled by [maxFittingSize]
 * (0 counts as 1, as in [scaleInto]).
 */
fun fitSize(size: Size, bounds: Size, maxFittingSize: Float = 1f): Size =
    Size(0f, 0f).also { scaleInto(size.width, size.height, bounds.width, bounds.height, maxFittingSize, it) }

/** This size fitted inside [bounds]. */
fun Size.fitSize(bounds: Size): Size = fitSize(this, bounds)

fun Size.fitInto(bounds: Size): Size = fitSize(this, bounds)

/** A [width] x [height] area fitted inside [maxWidth] x [maxHeight]. */
fun fitSize(width: Number, height: Number, maxWidth: Number, maxHeight: Number): Size =
    fitSize(Size(width.toFloat(), height.toFloat()), Size(maxWidth.toFloat(), maxHeight.toFloat()))

fun fittedSize(width: Number, height: Number, maxWidth: Number, maxHeight: Number): Size =
    fitSize(width, height, maxWidth, maxHeight)

fun aspectFitSize(size: Size, bounds: Size, maxFittingSize: Float = 1f): Size = fitSize(size, bounds, maxFittingSize)

fun scaledToFit(size: Size, bounds: Size): Size = fitSize(size, bounds)

@JvmName("scaledToFitReceiver")
fun Size.scaledToFit(bounds: Size): Size = fitSize(this, bounds)

/**
 * [size] fitted into one cell of this recycler, less [horizontalOffset] and [verticalOffset] in
 * all; [bounds], when given, is used instead of the cell. Zero before the list is laid out.
 */
fun Recycler<*>.fitSize(
    size: Size,
    bounds: Size?,
    maxFittingSize: Float = 1f,
    horizontalOffset: Int = 0,
    verticalOffset: Int = 0
): Size = com.dorderio.app.utilities.fitSize(size, bounds ?: cellSize(horizontalOffset, verticalOffset), maxFittingSize)

/** [size] fitted into one cell of this recycler, less [padding] on each side. */
fun Recycler<*>.aspectFitSize(size: Size, padding: Int = 0): Size =
    fitSize(size, cellSize(2 * padding, 2 * padding))

/**
 * Resizes the request to [size] fitted into a cell of [recycler] less [padding] on each side, and
 * returns that size. Nothing is resized while the fitted size is empty (before layout).
 */
fun RequestCreator.fitSize(size: Size, recycler: Recycler<*>, padding: Int = 0): Size {
    val fitted = recycler.aspectFitSize(size, padding)
    if (fitted.width >= 1f && fitted.height >= 1f)
        resize(fitted.width.toInt(), fitted.height.toInt()).centerInside()
    return fitted
}

/** The space of one cell: a vertical list shares its width among the spans, a horizontal one its height. */
private fun Recycler<*>.cellSize(widthOffset: Int, heightOffset: Int): Size {
    val rv = recyclerView
    val orientation = (layoutManager as? LinearLayoutManager)?.orientation
        ?: (layoutManager as? StaggeredGridLayoutManager)?.orientation
    val isHorizontal = orientation == LinearLayoutManager.HORIZONTAL
    val innerWidth = rv.width - rv.paddingLeft - rv.paddingRight
    val innerHeight = rv.height - rv.paddingTop - rv.paddingBottom
    val spans = max(1, spanCount)

    val width = max(0, (if (isHorizontal) innerWidth else innerWidth / spans) - widthOffset)
    val height = max(0, (if (isHorizontal) innerHeight / spans else innerHeight) - heightOffset)
    return Size(width, height)
}

/**
 * Resizes the request for [project]'s preview to fit a cell of [recycler] less [padding] on each
 * side, by [originalSize] or else the first page's size, and returns the fitted size (null for a
 * project without pages). A preview from the cache ([cached]) shows without fading in.
 */
fun RequestCreator.fitProject(project: Project, recycler: Recycler<*>, padding: Int, cached: Boolean, originalSize: Size? = null): Size? {
    val size = originalSize ?: project.pages.firstOrNull()?.let { Size(it.width, it.height) } ?: return null
    if (cached)
        noFade()
    return fitSize(size, recycler, padding)
}

/**
 * Resizes the request for [page]'s image to fit a cell of [recycler] less [padding] on each side
 * (see [fitSize]) and returns the fitted size; an image read from a file already rendered
 * ([loadImageFile]) shows without fading in, as [fitProject] shows cached previews.
 */
fun RequestCreator.fitPage(page: com.dorderio.app.model.Page, recycler: Recycler<*>, padding: Int, loadImageFile: Boolean = false): Size {
    if (loadImageFile)
        noFade()
    return fitSize(Size(page.width, page.height), recycler, padding)
}

/**
 * Resizes the request for an image of [size] to fit a cell of [recycler] less [padding] (see
 * [fitSize]); without [useCache] (an image still being generated) it is neither read from nor kept
 * in the memory cache, so the finished image replaces it.
 */
fun RequestCreator.resizeForRecycler(size: Size, recycler: Recycler<*>, padding: Int = 0, useCache: Boolean = true): Size {
    if (!useCache)
        memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
    return fitSize(size, recycler, padding)
}
