/*
 * Models a brand-kit colour palette. Colours parsed from JSON inherit the palette's id, and the id
 * and default flag are written back, with the id going into the data object of toJsonWithId. New
 * palettes are put at the front of the context's palette list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.mapInto
import org.json.JSONArray
import org.json.JSONObject

class BrandKitPalette : BrandKitAsset {

    override var id = 0L
    var colors = mutableListOf<BrandKitColor>()

    /** The kit's default palette (the first one made; "is_default", as colours carry it) */
    var isDefault = false

    constructor(type: String = BrandKitAssetType.PALETTE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val data = joItem.getJSONObject("data")
        name = data.optString("name")
        id = data.optLong("id")
        isDefault = data.optBoolean("is_default")
        // Each colour takes the palette's id, which is read just above, so these two lines must
        // stay in this order.
        data.optJSONArray("colors").mapInto(colors) { BrandKitColor(it as JSONObject).apply { this.id = this@BrandKitPalette.id } }
    }

    override fun insertInto(context: BrandKitContext, parentId: Long, obtained: Boolean): BrandKitAssetType? {
        val palettes = getBrandKitPalettes(context)
        // When obtained is true, a missing list or an existing assetId skips the insert and
        // returns null.
        if (obtained && (palettes == null || palettes.any { it.assetId == assetId })) return null
        (palettes as? MutableList<BrandKitPalette>)?.add(0, this)
        return BrandKitAssetType.PALETTE
    }

    override fun clone() = BrandKitPalette(toJsonWithId())

    override fun toJson(jo: JSONObject) = jo.apply {
        put("colors", JSONArray().apply {
            colors.forEach { put(it.jo) }
        })
        put("is_default", isDefault)
    }

    override fun toJsonWithId() = super.toJsonWithId().apply {
        getJSONObject("data").put("id", id)
    }

}
