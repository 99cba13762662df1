/*
 * Action run on the editor activity that updates the stored element for a drawable sticker, then
 * invalidates the sticker view so the change is redrawn.
 */
package com.dorderio.app.activity.main

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import org.jetbrains.anko.find

private class StickerInvalidate(
    private val sticker: DrawableSticker
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.updateStickerElement(sticker)
        activity.find<StickerView>(ViewIds.stickerView).invalidate()
    }
}
