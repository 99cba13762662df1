/*
 * Typeface callback for the selected text sticker: it sets the typeface, refreshes the sticker,
 * stores the change through updateStickerElement, then invalidates the sticker view so it redraws.
 */
package com.dorderio.app.activity.main

import android.graphics.Typeface
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import org.jetbrains.anko.find

internal class SelectedStickerTypefaceUpdate(
    private val selectedSticker: TextSticker,
    private val activity: StickerViewEditorActivity
) : (Typeface?) -> Unit {
    override fun invoke(typeface: Typeface?) {
        // A null typeface clears the paint's typeface, so the default is drawn.
        selectedSticker.textPaint.typeface = typeface
        selectedSticker.refresh()
        activity.updateStickerElement(selectedSticker)
        activity.find<StickerView>(ViewIds.stickerView).invalidate()
    }
}
