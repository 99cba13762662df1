/*
 * Redoes a replace on the UI thread. It refreshes both records' scales, removes the old sticker
 * from the view, then inserts the new one at newIndex, reapplying the stored SVG first for
 * drawable stickers. Once inserted, it hands the record to pushUndoAction and clears
 * undoRedoInProgress. A missing new sticker, a negative index or a failed removal only clears the
 * flag.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread
import java.lang.ref.WeakReference

internal suspend fun StickerViewEditorActivity.StickerActionRecord.redoReplaceSticker(
    doAsync: AsyncContext<StickerViewEditorActivity>,
    newSticker: Sticker?,
    oldSticker: Sticker?
) {
    if (newSticker != null) {
        doAsync.uiThread {
            newElement?.scale = newSticker.height / it.density
            // With no old sticker, oldElement is set to null, so the record keeps no old element.
            if (oldSticker != null)
                oldElement?.scale = oldSticker.height / it.density
            else
                oldElement = null

            // The new sticker is only added once the old one is gone from the view
            if (newIndex > -1 && (oldSticker == null || (it.findCachedViewById(ViewIds.stickerView) as StickerView).removeSticker(oldSticker, false, false, true))) {
                // The modifySvg callback reaches the activity only through this weak reference,
                // not through the lambda's own parameter.
                val editor = WeakReference(it)
                val svg = newElement?.svgString

                if (svg != null && newSticker is DrawableSticker) {
                    val view = it.findCachedViewById(ViewIds.stickerView) as StickerView

                    newSticker.modifySvg(view, {
                        view.addSticker(newIndex, newSticker, false, true)

                        editor.get()?.pushUndoAction(this@redoReplaceSticker)
                        editor.get()?.undoRedoInProgress = false
                    }) { svg }
                } else {
                    (it.findCachedViewById(ViewIds.stickerView) as StickerView).addSticker(newIndex, newSticker, false, true)

                    it.pushUndoAction(this@redoReplaceSticker)
                    it.undoRedoInProgress = false
                }

                // This runs as soon as modifySvg returns, so the old sticker is released whether
                // or not that callback has already added the new one.
                oldSticker?.release()
            } else
                it.undoRedoInProgress = false
        }
    } else
        doAsync.weakRef.get()?.undoRedoInProgress = false
}
