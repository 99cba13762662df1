/*
 * Finishes replacing a sticker: it redraws the view, optionally records the change, and replaces
 * the editor element when the type or background removal changed.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker

suspend fun StickerViewEditorActivity.completeStickerReplace(
    recordReplace: Boolean,
    stickerToReplace: DrawableSticker,
    originalType: DrawableSticker.Type,
    originallyBackgroundRemoved: Boolean,
    media: Media
) {
    stickerView.invalidate()

    if (recordReplace) updateStickerElement(stickerToReplace)

    // For example, the same type with the background now removed still triggers the replacement.
    if (originalType != stickerToReplace.type || originallyBackgroundRemoved != media.backgroundRemoved) {
        replaceElement(editorElementFor(stickerToReplace))
    }
}
