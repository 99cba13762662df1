/*
 * Handles the outcome of a license request for one sticker. A non-null asset list is shown, then
 * one asset's media is added in place of the given sticker, with modify passed along. A null list
 * completes the pending download instead, and its id is read from the shared reference only at
 * call time.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitAsset2
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.AsyncContext
import kotlin.jvm.internal.Ref

class ObtainLicenseCallback internal constructor(
    private val type: DrawableSticker.Type,
    private val sticker: DrawableSticker,
    private val modify: (suspend (DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean)?,
    private val downloadId: Ref.ObjectRef<String>
) : Function2<StickerViewEditorActivity, List<BrandKitAsset>?, Unit> {
    override fun invoke(activity: StickerViewEditorActivity, assets: List<BrandKitAsset>?) {
        if (assets != null) {
            showLicensedAssets(activity, assets, null)

            // Prefer the first BrandKitAsset2, otherwise fall back to the last asset
            val asset = assets.firstOrNull { it is BrandKitAsset2 } ?: assets.last()
            val media = asset.media
            // This is true only for a BrandKitAsset2 with type 1, which switches the sticker type
            // to ELEMENT; otherwise the constructor's type is kept.
            val copy = (asset as? BrandKitAsset2)?.type == 1

            val type = if (copy) DrawableSticker.Type.ELEMENT else type

            activity.addOrReplaceDrawableSticker(media, type, false, sticker, false, modify)
        } else {
            activity.completeStickerDownload(downloadId.element)
        }
    }
}
