/*
 * Shows the download error before completing the sticker download for the given id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showDownloadError

internal suspend fun StickerViewEditorActivity.onExternalSvgDownloaded(downloadId: String) {
    showDownloadError(this)
    completeStickerDownload(downloadId)
}
