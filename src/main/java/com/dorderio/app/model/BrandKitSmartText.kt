package com.dorderio.app.model

import org.json.JSONObject

/**
 * A company's smart text: a brand kit text whose words come from company data, grouped by its
 * [smartAssetType].
 */
class BrandKitSmartText(joItem: JSONObject) : BrandKitText(joItem) {
    override fun clone() = BrandKitSmartText(toJsonWithId())
}
