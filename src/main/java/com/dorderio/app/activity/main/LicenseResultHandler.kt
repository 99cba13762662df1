/*
 * Finishes a license flow for an element. A non-null result clears the shopping cart and then
 * places the first returned media. A null result removes the element's id from the failed ids and
 * either caches its image data or deletes it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media

private class LicenseResultHandler(
    private val wasIncludedInSubscription: Boolean,
    private val licenseable: Licenseable,
    private val replaceAsImage: Boolean,
    private val flow: MediaPickingFlow
) : (DesignEditorActivity, List<Media>?) -> Unit {
        override fun invoke(activity: DesignEditorActivity, result: List<Media>?) {
            activity.onBackPressedHandled(true)

            if (result != null)
                activity.clearShoppingCart {
                    // An empty list still clears the cart but places nothing.
                    result.firstOrNull()?.let { media ->
                        DesignEditorActivity.placeSelectedPhotos(activity, media, flow, ignoreSubscription = true)
                    }
                }
            else {
                val failedIds = activity.failedIds

                // Image data is cached only when the item was included in the subscription before
                // but no longer is; otherwise the element is deleted.
                if (wasIncludedInSubscription && !licenseable.includedInSubscription) {
                    failedIds -= licenseable.willReplaceSvgId!!
                    activity.cacheImageData(licenseable, licenseable.willReplaceSvgId!!, replaceAsImage)
                } else {
                    failedIds -= licenseable.willReplaceSvgId!!
                    activity.editorWebView?.runElementAction(licenseable.willReplaceSvgId!!, "delete")
                }
            }
        }
}
