/*
 * Typeface callback that applies a typeface to a text sticker, adds it to the sticker view with a
 * refresh on each side of the add, and invalidates the view. It runs exactly the steps of
 * StickerTypefaceRefresh.
 */
package com.dorderio.app.activity.main

import android.graphics.Typeface
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import org.jetbrains.anko.find

internal class StickerTypefaceUpdate(
    private val sticker: TextSticker,
    private val activity: StickerViewEditorActivity
) : (Typeface?) -> Unit {
    override fun invoke(typeface: Typeface?) {
        sticker.textPaint.typeface = typeface
        sticker.refresh()
        activity.find<StickerView>(ViewIds.stickerView).addSticker(sticker)
        sticker.refresh()
        activity.find<StickerView>(ViewIds.stickerView).invalidate()
    }
}
