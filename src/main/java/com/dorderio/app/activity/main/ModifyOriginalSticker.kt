package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.AsyncContext

/**
 * Restores the original source on the sticker, then applies [modify] if given.
 * Returns false when there is no modification.
 */
suspend fun StickerViewEditorActivity.modifyOriginalSticker(
    sticker: DrawableSticker,
    context: AsyncContext<StickerViewEditorActivity>,
    modify: (suspend (DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean)?,
    originalUrl: String,
    originalThumbUrl: String
): Boolean {
    // The source is restored only while the activity is still alive; a collected activity skips
    // it.
    context.weakRef.get()?.restoreOriginalSource(originalUrl, originalThumbUrl, sticker)

    // A null modify, or one returning null or false, gives false.
    return modify?.invoke(sticker, context) == true
}
