package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import java.lang.ref.WeakReference

/** Puts the old sticker back at its old index once its SVG has been modified. */
internal class UndoModifySvgCallback(
    private val record: StickerViewEditorActivity.StickerActionRecord,
    private val oldSticker: Sticker,
    private val editor: WeakReference<StickerViewEditorActivity>
) : (StickerView, String) -> Unit {
    /**
     * The modified SVG text is unused; only completion matters here.
     */
    override fun invoke(stickerView: StickerView, newSvg: String) {
        // The sticker returns to its recorded old index, then the busy flag is cleared so undo can
        // run again.
        stickerView.addSticker(record.oldIndex, oldSticker, false, true)
        editor.get()?.undoRedoInProgress = false
    }
}
