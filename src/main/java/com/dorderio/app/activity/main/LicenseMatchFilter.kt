/*
 * Sticker predicate matching drawable stickers whose media license id equals the licensed item's.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

internal class LicenseMatchFilter(private val licensedItem: Licenseable) : (Sticker) -> Boolean {
    override fun invoke(s: Sticker): Boolean {
        // Non-drawable stickers or stickers without media yield null here, so they match only when
        // the item's licenseId is null.
        val stickerLicenseId = (s as? DrawableSticker)?.media?.licenseId
        return stickerLicenseId == licensedItem.licenseId
    }
}
