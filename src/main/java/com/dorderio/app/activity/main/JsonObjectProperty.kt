/*
 * Maps a BrandKitAsset to the JSONObject held in its jo property.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

private object JsonObjectProperty : (BrandKitAsset) -> JSONObject {
    override fun invoke(asset: BrandKitAsset) =
        asset.jo
}
