package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * An item of a brand kit (colour, palette, image, logo, icon, video, text, font, folder or
 * placeholder content) as the server sends it:
 * `{"id": 12, "type": "image", "folder": 3, "position": 0, "data": {"name": ..., ...}}`.
 * Each kind reads its own part of "data" and writes it back in [toJson].
 */
abstract class BrandKitAsset(
    var assetId: Long,
    /** The kind of asset as the server names it ("image", "color" ...). */
    val kind: String,
    /** Place in its list; lists are shown by position. */
    var position: Int,
    /** The brand kit folder it is in, 0 for the top level. */
    var parentId: Long
) {

    constructor(joItem: JSONObject) : this(
        joItem.optLong("id"),
        joItem.optString("type"),
        joItem.optInt("position"),
        joItem.optLong("folder")
    ) {
        name = joItem.optJSONObject("data")?.optString("name").orEmpty()
        licenseId = (joItem.optString("license_id").takeIf { it.isNotEmpty() }
            ?: joItem.optJSONObject("data")?.optString("license_id")?.takeIf { it.isNotEmpty() })
        imageVersions = joItem.optJSONObject("data")?.optJSONObject("versions")?.let { joVersions ->
            joVersions.keys().asSequence().mapNotNull { key ->
                joVersions.optJSONObject(key)?.let {
                    Licenseable.ImageVersion(key, it.optString("url"), it.optDouble("width").toFloat(), it.optDouble("height").toFloat())
                }
            }.toList()
        }
    }

    open var id: Long
        get() = assetId
        set(value) {
            assetId = value
        }

    var order: Int
        get() = position
        set(value) {
            position = value
        }

    val folderId: Long get() = parentId

    var name: String = ""

    /** Placeholder content of the brand kit (BrandKitContent) rather than a library item. */
    var isContent = false

    /** Read from the cache rather than from the server. */
    var isCached = false

    /** Just added from this device (set on the item the server returns for an add). */
    var isNew = false

    /**
     * The asset's image may still be in the making on the server (an item just added from this
     * device): a failed image load then polls its address until the image is there.
     */
    var isGenerating = false

    /** [isGenerating] as the icon list names it. */
    var pending: Boolean
        get() = isGenerating
        set(value) {
            isGenerating = value
        }

    /** [isGenerating] as the logo list names it. */
    var processing: Boolean
        get() = isGenerating
        set(value) {
            isGenerating = value
        }

    /** The server chooses the position (sent without one), for items added when no list is cached. */
    var autoOrder = false

    /** Just made on this device (as Media.justCreated): its file may still be generating, so a failed load pings it once. */
    @Transient
    var justCreated = false

    /** The item's size is still the placeholder one, not yet measured from its loaded image (cleared once it has loaded). */
    @Transient
    var defaultSize = true

    /** The renditions of an image asset ("thumb", "mobile" ...). */
    var imageVersions: List<Licenseable.ImageVersion>? = null

    /**
     * The licence the asset was obtained under (stock content licensed into the brand kit); null
     * for the user's own uploads.
     */
    var licenseId: String? = null

    /** The brand kit the asset was put in, once it is placed in one. */
    @Transient
    var context: BrandKitContext? = null

    /** The asset as a medium (see [toMedia]). */
    val media: Media get() = toMedia()

    /** Set when the asset's file can no longer be reached. */
    var urlUnavailable = false

    fun isUrlUnavailable() = urlUnavailable

    /** The asset's file, if it has one. */
    open val url: String? get() = null

    /** The file in the size that suits the screen of [context]. */
    open fun getAppUrl(context: Context?): String? = url

    open val thumbnailUrl: String get() = url.orEmpty()

    /** The asset's file at its own address rather than the screen-sized one of [getAppUrl]; empty when it has none. */
    open fun alternativeUrl(): String = url.orEmpty()

    /**
     * Puts a newly made or obtained asset into the cached lists of [context]; returns the type of
     * list that changed, or null when none did.
     */
    open fun insertInto(context: BrandKitContext, parentId: Long, obtained: Boolean): BrandKitAssetType? = null

    /** Puts the asset into (or, with [remove], keeps it out of) the cached lists of [context]. */
    open fun addToCache(context: BrandKitContext, cacheId: Long, remove: Boolean): BrandKitAssetType? =
        if (remove) null else insertInto(context, cacheId, false)

    /** Writes the kind's own fields into "data". */
    open fun toJson(jo: JSONObject): JSONObject = jo

    /** Writes the kind's own fields into "data" (the other form of [toJson]). */
    open fun putJson(json: JSONObject): JSONObject = json

    /** The asset as the server takes it when it is made or changed: no id. */
    open fun toJson(): JSONObject = JSONObject().apply {
        put("type", kind)
        if (parentId != 0L)
            put("folder", parentId)
        if (!autoOrder)
            put("position", position)
        licenseId?.let { put("license_id", it) }
        put("data", putJson(toJson(JSONObject().put("name", name))))
    }

    /** [toJson] with the asset's id, for a copy of the same asset. */
    open fun toJsonWithId(): JSONObject = toJson().put("id", assetId)

    /** The asset's JSON record, id included (see [toJsonWithId]). */
    open val jo: JSONObject get() = toJsonWithId()

    open fun clone(): BrandKitAsset = throw UnsupportedOperationException("${javaClass.simpleName} can't be copied")

    /** The asset as a medium for the pickers and the editor. */
    open fun toMedia(): Media = Media(Media.typeLibrary).also {
        it.assetId = assetId.toString()
        it.assetName = name
        it.url = url
        it.thumbUrl = thumbnailUrl.takeIf { thumb -> thumb.isNotEmpty() }
        it.asset = this
    }

    /** The asset as something that may need a licence. */
    fun toLicenseable(): Licenseable = toMedia()

    override fun toString() = "${javaClass.simpleName}($assetId, $kind, $name)"

    companion object {
        /** Reads an asset of any kind; a kind the brand kit lists don't know is a licensed element. */
        fun fromJson(joItem: JSONObject): BrandKitAsset =
            BrandKitAssetType.parseType(joItem.optString("type"))?.parseAsset(joItem, false) ?: BrandKitElement(joItem)
    }
}
