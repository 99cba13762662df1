/*
 * Shows the download error, then completes the sticker download whose id the reference holds.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showDownloadError
import kotlin.jvm.internal.Ref

internal suspend fun StickerViewEditorActivity.onDrawableStickerDownloaded(downloadId: Ref.ObjectRef<String>) {
    showDownloadError(this)
    completeStickerDownload(downloadId.element)
}
