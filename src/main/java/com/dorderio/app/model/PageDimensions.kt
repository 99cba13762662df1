package com.dorderio.app.model

/** A page's size in its own [unit] ("px", "mm", "in" ...), as an SVG declares it. */
data class PageDimensions(
    val size: Size,
    val unit: String
) {
    val dimensions: Size get() = size
}
