package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

/**
 * Returns null when the "type" value is not a known asset type; a missing "type" throws.
 */
val obtainLicenseAssetParser: ((JSONObject) -> BrandKitAsset?) = { joAsset ->
    val type = joAsset.getString("type").let(BrandKitAssetType::parseType)
    type?.parseAsset(joAsset, true)
}
