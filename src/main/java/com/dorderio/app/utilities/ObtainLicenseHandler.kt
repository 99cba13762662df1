/*
 * Converts the assets returned for a license request into Media for the callback, after first
 * notifying that they are licensed; a null or empty list reaches the callback as null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Media

internal class ObtainLicenseHandler(private val callback: (Activity, List<Media>?) -> Unit, private val expectingType: BrandKitAssetType?, private val media: Media) : (Activity, List<BrandKitAsset>?) -> Unit {
    override fun invoke(activity: Activity, assets: List<BrandKitAsset>?) {
        if (!assets.isNullOrEmpty()) {
            notifyLicensed(activity, assets, null)

            val finalAssets = run {
                // With an expected type, only assets passing licensedFilter for it are kept;
                // otherwise all are.
                val filteredSequence = expectingType?.let { assets.asSequence().filter(licensedFilter(it)) } ?: assets.asSequence()

                // The original media's willReplaceSvgId is copied onto each result.
                val l = filteredSequence.map(TO_PHOTO_REFERENCE).toList().onEach { it.willReplaceSvgId = media.willReplaceSvgId }

                // Nothing matched, so every asset is converted instead
                if (l.isNotEmpty()) l else assets.map(BrandKitAsset::toMedia)
            }

            callback(activity, finalAssets)
        } else
            callback(activity, null)
    }
}
