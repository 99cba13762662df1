package com.dorderio.app.model

/**
 * An SVG as it is placed or rendered: its text ([content], edited in place while it is prepared),
 * its size when the svg tag gave one, the width it was scaled to, and the page size it declares.
 */
class SvgData(
    var content: String,
    val size: Size?,
    val scaledWidth: Float?,
    val pageDimensions: PageDimensions?
) {
    /** The images the SVG references, counted while it is prepared with image tracking on. */
    var imageCount: Int = 0
}
