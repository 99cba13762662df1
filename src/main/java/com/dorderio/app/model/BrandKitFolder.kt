package com.dorderio.app.model

import com.dorderio.app.activity.FoldersMapper
import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

/**
 * A folder of a brand kit list. [assetType] is the kind of assets it holds ("image", "text" ...),
 * kept in its "data" as "asset_type". Template automations list folders as
 * `{"id", "data_id", "label"}`, read with the automation's asset type.
 */
class BrandKitFolder : BrandKitAsset {

    var assetType: String = ""

    /** The kind of assets the folder holds (same as [assetType]) */
    var type: String
        get() = assetType
        set(value) {
            assetType = value
        }

    /** Id of the data the folder of a template automation stands for */
    var dataId: Long = 0L

    var label: String? = null

    constructor(name: String = "") : super(0L, BrandKitAssetType.FOLDER.toString(), 0, 0L) {
        this.name = name
    }

    constructor(joItem: JSONObject) : super(joItem) {
        assetType = joItem.optJSONObject("data")?.optString("asset_type").orEmpty()
    }

    constructor(joFolder: JSONObject, assetType: TemplateAssetType) : this() {
        FoldersMapper(assetType)(joFolder).let {
            id = it.id
            dataId = it.dataId
            label = it.label
            this.assetType = it.assetType
        }
    }

    override fun clone() = BrandKitFolder(toJsonWithId()).also {
        it.dataId = dataId
        it.label = label
    }

    override fun toJson(jo: JSONObject) = jo.apply {
        put("asset_type", assetType)
    }
}
