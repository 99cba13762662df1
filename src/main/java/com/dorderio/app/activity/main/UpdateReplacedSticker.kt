/*
 * Redraws the sticker view, rebuilds the editor element only when the type or background-removed
 * flag changed, optionally records the replacement, then forwards the download id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.presentations.R.id as ViewIds
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.updateReplacedSticker(originalType: DrawableSticker.Type, stickerToReplace: DrawableSticker, originallyBackgroundRemoved: Boolean, media: Media, recordReplace: Boolean, downloadId: Ref.ObjectRef<String>) {
    (findCachedViewById(ViewIds.stickerView) as StickerView).invalidate()
    // Example: if the type is unchanged but backgroundRemoved was false before and is true now,
    // the element is rebuilt.
    if (originalType != stickerToReplace.type || originallyBackgroundRemoved != media.backgroundRemoved)
        updateElement(toEditorElement(stickerToReplace))
    if (recordReplace)
        this.updateStickerElement(stickerToReplace)

    completeStickerDownload(downloadId.element)
}
