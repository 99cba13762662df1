/*
 * Turns asset JSON into a BrandKitAsset by its "type" field; an unrecognised type yields null
 * rather than an asset.
 */
package com.dorderio.app.utilities

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

internal object AssetMapper : (JSONObject) -> BrandKitAsset? {
    override fun invoke(joAsset: JSONObject): BrandKitAsset? {
        val type = BrandKitAssetType.parseType(joAsset.getString("type"))
        return type?.parseAsset(joAsset, true)
    }
}
