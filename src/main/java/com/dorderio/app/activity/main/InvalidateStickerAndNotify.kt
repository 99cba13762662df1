/*
 * Redraws the sticker view, then forwards the id held in downloadId to completeStickerDownload.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.invalidateStickerAndNotify(downloadId: Ref.ObjectRef<String>) {
    (findCachedViewById(ViewIds.stickerView) as StickerView).invalidate()
    completeStickerDownload(downloadId.element)
}
