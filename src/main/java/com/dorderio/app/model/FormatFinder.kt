package com.dorderio.app.model

/**
 * Looks for the layout format of [page]: [matchesCategory] tells whether a format fits it, by the
 * format the page states ([Page.format], a name or an id) or by size and unit
 * ([Page.matchesSize]). GUESS: a PDF page (which states no format of the catalogue)
 * is matched by size only.
 */
class FormatFinder(private val page: Page) {
    fun matchesCategory(format: LayoutFormat, pdf: Boolean, onlyBySize: Boolean, onlyById: Boolean, approximateSize: Boolean): Boolean {
        val byId = page.format != null && (format.id == page.format || format.name == page.format)
        val bySize = page.matchesSize(format, approximateSize)

        return when {
            pdf || onlyBySize -> bySize
            onlyById -> byId
            else -> byId || bySize
        }
    }
}
