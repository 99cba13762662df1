/*
 * Records a sticker replacement when asked, then forwards the download id to
 * completeStickerDownload.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.recordStickerReplace(recordReplace: Boolean, stickerToReplace: DrawableSticker?, downloadId: Ref.ObjectRef<String>) {
    if (recordReplace)
        // A null stickerToReplace is skipped without error.
        stickerToReplace?.let { this.updateStickerElement(it) }

    completeStickerDownload(downloadId.element)
}
