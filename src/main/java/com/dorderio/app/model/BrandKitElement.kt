package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/** The name some callers give the licensed element. */
typealias BrandKitAsset2 = BrandKitElement

/**
 * A licensed stock item added to a brand kit (the server's reply to a licence purchase lists them
 * under "info"). Its "data" holds "name", "source" (the file URL), "thumb" (a preview URL) and
 * "type": 1 when it is placed in designs as an element, otherwise as an image.
 */
class BrandKitElement : BrandKitAsset, SizedBrandKitAsset {

    /** 1: placed as an element; otherwise as an image. */
    var type: Int = 0

    /** The element's file. */
    var content: Content? = null

    /** The size of the element's original file. */
    override var size = Size(100, 100)

    /** The file of an element: where it is and a preview of it. */
    class Content(private val source: String?, val thumb: String?) {
        fun getUrl() = source
    }

    override val url: String? get() = if (isUrlUnavailable()) null else content?.getUrl()

    override val thumbnailUrl: String get() = content?.thumb?.takeIf { it.isNotEmpty() } ?: url.orEmpty()

    constructor(kind: String = BrandKitAssetType.ICON.toString()) : super(0L, kind, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.optJSONObject("data")
        type = data?.optInt("type") ?: 0
        content = Content(
            data?.optString("source")?.takeIf { it.isNotEmpty() },
            data?.optString("thumb")?.takeIf { it.isNotEmpty() }
        )
    }

    override fun clone() = BrandKitElement(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("type", type)
        content?.getUrl()?.let { put("source", it) }
        content?.thumb?.let { put("thumb", it) }
    }

    companion object {
        /** Reads a licensed element and ties it to the brand kit [context] it was licensed into. */
        fun fromJson(joAsset: JSONObject, context: BrandKitContext?): BrandKitElement =
            BrandKitElement(joAsset).also { it.context = context }
    }
}
