/*
 * Undoes a sticker replacement: scales go into the record first, then the old sticker returns at
 * its recorded index, through an SVG modification when the record holds SVG text, otherwise
 * directly.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import java.lang.ref.WeakReference

suspend fun StickerViewEditorActivity.swapStickerForUndo(record: StickerViewEditorActivity.StickerActionRecord, oldSticker: Sticker, newSticker: Sticker?) {
    // Scale is width over density, for example width 300 at density 2 gives 150.
    record.oldElement?.scale = oldSticker.width.toFloat() / density

    record.newElement?.apply {
        if (newSticker != null)
            scale = newSticker.width.toFloat() / density
        else
            record.newElement = null
    }
    // Proceeds only with a recorded index and when the new sticker is absent or its removal
    // succeeded; otherwise the flag is just cleared.
    if (record.oldIndex > -1 && (newSticker == null || stickerView.removeSticker(newSticker, releaseSticker = false, isCopy = false, recovered = true))) {
        val activityWeakRef = WeakReference(this)
        val oldSvgString = record.oldElement?.svgString
        if (oldSvgString != null && oldSticker is DrawableSticker) {
            oldSticker.modifySvg(
                stickerView,
                activityWeakRef.undoModifyCallback(record, oldSticker),
                svgCallback = oldSvgString.undoSvgCallback
            )
        } else {
            stickerView.addSticker(record.oldIndex, oldSticker, isCopy = false, recovered = true)
            undoRedoInProgress = false
        }
        newSticker?.release()
    } else {
        undoRedoInProgress = false
    }
}
