package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

/**
 * A brand kit logo: an uploaded image file, either a bitmap ([format] 1) or an SVG ([format] 2).
 * Its "data" holds "name", "source" (the file URL) and "format".
 */
class BrandKitLogo : BrandKitAsset {

    var source: String? = null

    /** 1 for a bitmap file, 2 for an SVG file */
    var format: Int = 1

    val isSvg: Boolean get() = format == 2

    /** The image's size, as the loaded file tells it (set once it has loaded) */
    var size = Size(100, 100)

    /** The file URL; null while the file is marked unavailable. */
    override var url: String?
        get() = if (isUrlUnavailable()) null else source
        set(value) {
            source = value
        }

    constructor(type: String = BrandKitAssetType.LOGO.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.getJSONObject("data")
        source = data.optString("source").takeIf { it.isNotEmpty() }
        format = data.optInt("format", 1)
    }

    override fun clone() = BrandKitLogo(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("source", source)
        put("format", format)
    }
}
