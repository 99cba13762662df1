/*
 * Puts the record's old sticker back at oldIndex on the UI thread, after setting oldElement's
 * scale from its height and the density. With no sticker or a negative index, it only clears
 * undoRedoInProgress.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.uiThread

internal suspend fun StickerViewEditorActivity.StickerActionRecord.undoAddSticker(
    doAsync: AsyncContext<StickerViewEditorActivity>,
    oldSticker: Sticker?
) {
    if (oldSticker != null && oldIndex > -1)
        doAsync.uiThread {
            oldElement?.scale = oldSticker.height / it.density
            (it.findCachedViewById(ViewIds.stickerView) as StickerView).addSticker(oldIndex, oldSticker, false, true)
            // Cleared only after the insert.
            it.undoRedoInProgress = false
        }
    else
        doAsync.weakRef.get()?.undoRedoInProgress = false
}
