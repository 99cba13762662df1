package com.dorderio.app.model

import kotlin.math.abs

/**
 * Looks for the layout format of [page]: [matchesCategory] tells whether a format fits it, by the
 * format the page states ([Page.format], a name or an id) or by size and unit as
 * [Page.getFormatName] compares them. GUESS: a PDF page (which states no format of the catalogue)
 * is matched by size only.
 */
class FormatFinder(private val page: Page) {
    fun matchesCategory(format: LayoutFormat, pdf: Boolean, onlyBySize: Boolean, onlyById: Boolean, approximateSize: Boolean): Boolean {
        val byId = page.format != null && (format.id == page.format || format.name == page.format)
        val bySize = (format.unit ?: "px") == page.unit && if (approximateSize)
            abs(format.width - page.width) <= 1f && abs(format.height - page.height) <= 1f
        else
            format.width == page.width && format.height == page.height

        return when {
            pdf || onlyBySize -> bySize
            onlyById -> byId
            else -> byId || bySize
        }
    }
}
