/*
 * Adds a drawable sticker to the activity's sticker view.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

suspend fun StickerViewEditorActivity.addStickerToView(sticker: DrawableSticker) {
    stickerView.addSticker(sticker)
}
