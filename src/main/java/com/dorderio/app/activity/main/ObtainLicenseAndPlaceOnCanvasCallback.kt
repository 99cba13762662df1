/*
 * Handles the outcome of licensing an asset, with the editor activity as receiver and the returned
 * assets as the second argument. A back press is marked handled first. With assets, it shows them
 * and looks for the first BrandKitImage of the expected type. It places that image either through
 * an image callback after clearing the cart, or directly. Without such an image, it places a Media
 * that carries the licenseable's license data after the cart is cleared. With no assets, the
 * pending element leaves failedIds.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.showLicensedAssets as handleLicensedAssets
import kotlin.jvm.internal.Lambda

// region LICENSING AND OBTAINING
internal class ObtainLicenseAndPlaceOnCanvasCallback(
    private val replaceAsImage: Boolean,
    private val licenseable: Licenseable,
    private val wasIncludedInSubscription: Boolean,
    private val expectingType: BrandKitAssetType
) : Lambda<Unit>(2), Function2<DesignEditorActivity, List<BrandKitAsset>?, Unit> {
    override fun invoke(
        receiver: DesignEditorActivity,
        p1: List<BrandKitAsset>?
    ) {
        receiver.run editor@{
            licenseable.run {
                onBackPressedHandled(true)

                if (p1 != null) {
                    handleLicensedAssets(this@editor, p1, null)

                    val model = p1.firstOrNull { BrandKitAssetType.parseType(it.kind) == expectingType } as? BrandKitImage

                    if (replaceAsImage && model != null) {
                        clearShoppingCart(
                            ObtainLicenseAndPlaceOnCanvasImageCallback(
                                this@editor,
                                model,
                                this
                            )
                        )
                    } else if (model != null) {
                        placeElementFromModel(model, willReplaceSvgId!!)
                    } else {
                        val media = Media(Media.typeOnlineUrl)

                        media.copyLicenseDataFrom(this)

                        clearShoppingCart(ObtainLicenseAndPlaceOnCanvasMediaCallback(this@editor, media))
                    }
                } else {
                    // The element is re-cached only when the asset was in the subscription before
                    // but no longer is; in every other case the placeholder element is deleted
                    // from the web view.
                    if (wasIncludedInSubscription && !includedInSubscription) {
                        failedIds -= willReplaceSvgId!!
                        cacheImageData(this, willReplaceSvgId!!, replaceAsImage)
                    } else {
                        failedIds -= willReplaceSvgId!!
                        editorWebView?.runElementAction(willReplaceSvgId!!, "delete")
                    }
                }
            }
        }
    }
}
// endregion
