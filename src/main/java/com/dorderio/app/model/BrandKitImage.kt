/*
 * Models a brand-kit image or background. Its source URL is exposed raw, through a proxy path for
 * the app, or as a thumbnail. The class also handles JSON conversion, insertion into per-parent
 * image lists and conversion to media.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.replaceImageSubPath as wrapInProxyForApplicationServer
import com.dorderio.core.activity.ToolbarActivity
import org.json.JSONObject

class BrandKitImage : BrandKitAsset {
    override val url get() = if (isUrlUnavailable()) null else source
    /**
     * A ToolbarActivity reporting isTablet gets the /tab/ path, and any other or null context gets
     * /mobile/.
     */
    override fun getAppUrl(context: Context?) = source?.wrapInProxyForApplicationServer(if ((context as? ToolbarActivity)?.isTablet == true) "/tab/" else "/mobile/")
    override val thumbnailUrl get() = source?.wrapInProxyForApplicationServer("/thumb/") ?: ""

    enum class Type {
        IMAGE,
        BACKGROUND
    }

    var imageType = Type.IMAGE
    var size = Size(100, 100)
    var source: String? = null

    constructor(type: String = BrandKitAssetType.IMAGE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.getJSONObject("data")
        name = data.optString("name")
        source = data.optString("source")
        // JSON type is 1-based: 1 gives IMAGE and 2 gives BACKGROUND, while 0 or a missing value
        // keeps the IMAGE default. toJson writes ordinal + 1 to match.
        val position =  data.optInt("type") - 1
        if (position > -1)
            imageType = Type.values()[position]
    }

    override fun insertInto(context: BrandKitContext, parentId: Long, obtained: Boolean): BrandKitAssetType? {
        // Images are grouped by parentId. With no list for that parent nothing is added, and when
        // obtained is true a duplicate assetId also returns null.
        val images = getBrandKitImageMap(context)[parentId]
        if (obtained && (images == null || images.any { it.assetId == assetId })) return null
        images?.add(0, this)
        return BrandKitAssetType.IMAGE
    }

    override fun clone() = BrandKitImage(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("type", imageType.ordinal + 1)
        put("source", source)
    }

    override fun toMedia() = super.toMedia().apply {
        url = source
        if (versions == null)
            versions = imageVersions?.toMutableList()
        // The media size comes from its thumb version if one exists, else from this image's own
        // size.
        size = Size.copy(versions?.firstOrNull { it.type == "thumb" }?.size ?: this@BrandKitImage.size)
    }
}
