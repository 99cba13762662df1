/*
 * Function object returning a BrandKitAsset's jo property as its JSONObject.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

internal object BrandKitAssetJo : (BrandKitAsset) -> JSONObject {
    override fun invoke(it: BrandKitAsset) = it.jo
}
