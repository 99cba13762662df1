package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

/**
 * A brand kit video file. Its "data" holds "name", "key" (the uploaded file, a URL or path the
 * server resolves), "url" (the playable file), "thumb" (a still of it, made by the server after the
 * upload), "width"/"height" and "is_deleted".
 */
class BrandKitFile : BrandKitAsset {

    /** Pixel size of the video */
    class Dimensions(var width: Int, var height: Int)

    var key: String? = null

    var source: String? = null

    var thumb: String? = null

    var dimensions = Dimensions(0, 0)

    var isDeleted = false

    /** The upload finished and the file is in the brand kit */
    var isAdded = false

    /** The still is still being made on the server */
    @set:JvmName("setFileGenerating")
    var generating = false

    /** The size the still was shown at */
    var size: Size? = null

    override var url: String?
        get() = if (isUrlUnavailable()) null else source
        set(value) {
            source = value
        }

    override val thumbnailUrl: String get() = thumb.orEmpty()

    constructor(name: String = "") : super(0L, BrandKitAssetType.VIDEO.toString(), 0, 0L) {
        this.name = name
    }

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.getJSONObject("data")
        key = data.optString("key").takeIf { it.isNotEmpty() }
        source = data.optString("url").takeIf { it.isNotEmpty() }
        thumb = data.optString("thumb").takeIf { it.isNotEmpty() }
        dimensions = Dimensions(data.optInt("width"), data.optInt("height"))
        isDeleted = data.optBoolean("is_deleted")
    }

    fun thumbnailUrl(): String = thumbnailUrl

    /** The video as a medium, of the video's size when known. */
    override fun toMedia() = super.toMedia().apply {
        if (dimensions.width > 0 && dimensions.height > 0)
            size = Size(dimensions.width, dimensions.height)
    }

    /** The file as the server takes it when it is added or changed */
    fun getPayload(): JSONObject = toJson()

    override fun clone() = BrandKitFile(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("key", key)
        put("url", source)
        put("thumb", thumb)
        if (dimensions.width > 0 && dimensions.height > 0) {
            put("width", dimensions.width)
            put("height", dimensions.height)
        }
    }
}
