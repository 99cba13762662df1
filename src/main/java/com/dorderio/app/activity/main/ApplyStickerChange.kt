/*
 * Settles a finished sticker download in one of three ways, then hands the download id to
 * completeStickerDownload whichever branch ran.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

fun StickerViewEditorActivity.applyStickerChange(stickerToReplace: DrawableSticker?, recordReplace: Boolean, sticker: DrawableSticker?, downloadId: Ref.ObjectRef<String>) {
    when {
        // A replacement takes priority over a new sticker: the view is redrawn and the element
        // updated, and sticker is ignored even if non-null.
        stickerToReplace != null -> {
            (findCachedViewById(ViewIds.stickerView) as StickerView).invalidate()

            if (recordReplace)
                this.updateStickerElement(stickerToReplace)

            updateElement(toEditorElement(stickerToReplace))
        }
        sticker != null -> {
            (findCachedViewById(ViewIds.stickerView) as StickerView).addSticker(sticker)
        }
        else -> showErrorMessage(this)
    }

    completeStickerDownload(downloadId.element)
}
