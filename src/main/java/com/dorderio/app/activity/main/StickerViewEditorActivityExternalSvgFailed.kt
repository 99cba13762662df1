/*
 * Shows the SVG error, then completes the given id's sticker download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showSvgError

internal suspend fun StickerViewEditorActivity.onExternalSvgFailed(downloadId: String) {
    showSvgError(this)
    completeStickerDownload(downloadId)
}
