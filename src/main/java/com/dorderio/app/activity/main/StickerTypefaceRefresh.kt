/*
 * Typeface callback that sets a text sticker's typeface and adds the sticker to the sticker view,
 * refreshing it before and after the add and then invalidating the view. Unlike
 * SelectedStickerTypefaceUpdate, it does not call updateStickerElement.
 */
package com.dorderio.app.activity.main

import android.graphics.Typeface
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import org.jetbrains.anko.find

internal class StickerTypefaceRefresh(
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
