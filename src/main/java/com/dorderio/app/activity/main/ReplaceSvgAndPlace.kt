/*
 * Converts a brand kit asset to media, tags it with the id of the element it will replace, and
 * places it with subscription ignored and no picking flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitAsset2
import com.dorderio.app.model.Licenseable

private class ReplaceSvgAndPlace(
    private val activity: DesignEditorActivity,
    private val firstElement: BrandKitAsset2,
    private val licenseable: Licenseable
) : () -> Unit {
    override fun invoke() {
        val oldSvgId = licenseable.willReplaceSvgId

        firstElement.toMedia().let { media ->
            media.willReplaceSvgId = oldSvgId

            DesignEditorActivity.placeSelectedPhotos(activity, media, null, ignoreSubscription = true)
        }
    }
}
