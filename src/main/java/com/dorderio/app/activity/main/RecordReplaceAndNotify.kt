/*
 * Records the replaced sticker via updateStickerElement only when recordReplace is set, then
 * forwards the download id to completeStickerDownload.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.recordReplaceAndNotify(recordReplace: Boolean, stickerToReplace: DrawableSticker, downloadId: Ref.ObjectRef<String>) {
    if (recordReplace)
        this.updateStickerElement(stickerToReplace)
    completeStickerDownload(downloadId.element)
}
