/*
 * Adds a downloaded sticker to the editor's sticker view, then passes the id held in downloadId on
 * to completeStickerDownload.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.addStickerAndNotify(sticker: DrawableSticker, downloadId: Ref.ObjectRef<String>) {
    (findCachedViewById(ViewIds.stickerView) as StickerView).addSticker(sticker)
    completeStickerDownload(downloadId.element)
}
