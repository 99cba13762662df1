/*
 * Runs the undo swap through uiThread when an old sticker exists; otherwise it just clears the
 * undo flag, if the activity is still referenced.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

suspend fun AsyncContext<StickerViewEditorActivity>.undoStickerAsync(record: StickerViewEditorActivity.StickerActionRecord, oldSticker: Sticker?, newSticker: Sticker?) {
    if (oldSticker != null) {
        uiThread {
            it.swapStickerForUndo(record, oldSticker, newSticker)
        }
    } else {
        weakRef.get()?.undoRedoInProgress = false
    }
}
