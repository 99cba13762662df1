/*
 * Builds a BrandKitFolder from one JSON object and tags it with a brand-kit type chosen from the
 * template asset type given at construction.
 */
package com.dorderio.app.activity

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.core.util.optStringNull
import org.json.JSONObject

internal class FoldersMapper(private val assetType: TemplateAssetType) : (JSONObject) -> BrandKitFolder {
    override fun invoke(ob: JSONObject) = BrandKitFolder().apply {
        // optLong yields 0 when a key is absent, so a missing id or data_id becomes 0.
        id = ob.optLong("id")
        dataId = ob.optLong("data_id")
        label = optStringNull("label", null, ob)
        type = when (this@FoldersMapper.assetType) {
            TemplateAssetType.TEXT -> BrandKitAssetType.TEXT
            TemplateAssetType.IMAGE -> BrandKitAssetType.IMAGE
            TemplateAssetType.COLOR -> BrandKitAssetType.COLOR
            TemplateAssetType.LOGO -> BrandKitAssetType.LOGO
            TemplateAssetType.ICON -> BrandKitAssetType.ICON
            // SECTION has no brand-kit counterpart, so its null falls through to an empty type
            // string, while TEXT becomes the toString() of BrandKitAssetType.TEXT.
            TemplateAssetType.SECTION -> null
        }?.toString() ?: ""
    }
}
