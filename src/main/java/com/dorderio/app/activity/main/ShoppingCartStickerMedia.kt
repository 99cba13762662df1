/*
 * Gets the media attached to a sticker; any sticker that is not a DrawableSticker yields null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

object ShoppingCartStickerMedia : (Sticker) -> Media? {
    override fun invoke(sticker: Sticker) =
        (sticker as? DrawableSticker)?.media
}
