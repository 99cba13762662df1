/*
 * Parses a 1-based page number from text and passes it, with that page's id, to onHasPage.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.parseIntOrNull

fun DesignEditorActivity.onCurrentPageInput(s: String, fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean, fromEditorLoaded: Boolean) {
    // Unparsable text skips onHasPage, while out-of-range numbers pass a null id.
    s.trim().parseIntOrNull()?.let { current ->
        val currentPageId = project?.pages?.getOrNull(current - 1)?.id

        onHasPage(fromRefreshPageInfo, fromMoveToPage, fromEditorLoaded, current, currentPageId)
    }
}
