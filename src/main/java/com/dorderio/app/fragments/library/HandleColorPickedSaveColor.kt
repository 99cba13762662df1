package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.core.util.toHexColor as toColorString

/**
 * Part of [BrandKitElementsWithPlaceholders.handleColorPicked].
 */
private suspend fun BrandKitElementsWithPlaceholders<BrandKitAsset>.handleColorPickedSaveColor(key: String, color: Int) {
    // The picked color int is stored as its string form on a new asset.
    persistAsset(BrandKitColor().apply { this.color = color.toColorString() }, key, false)
}
