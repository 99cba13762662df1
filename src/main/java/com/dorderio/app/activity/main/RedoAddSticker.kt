/*
 * Redoes an add: with a sticker and a newIndex of 0 or more, it sets the record's scale and
 * inserts the sticker on the UI thread; otherwise it only clears undoRedoInProgress.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

internal suspend fun StickerViewEditorActivity.StickerActionRecord.redoAddSticker(
    doAsync: AsyncContext<StickerViewEditorActivity>,
    newSticker: Sticker?
) {
    if (newSticker != null && newIndex > -1)
        doAsync.uiThread {
            // Height over density, e.g. a height of 300 at density 2.0 gives 150.
            newElement?.scale = newSticker.height / it.density
            (it.findCachedViewById(ViewIds.stickerView) as StickerView).addSticker(newIndex, newSticker, false, false)
            it.undoRedoInProgress = false
        }
    else
        doAsync.weakRef.get()?.undoRedoInProgress = false
}
