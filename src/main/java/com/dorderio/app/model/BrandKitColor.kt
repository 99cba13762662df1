package com.dorderio.app.model

import android.graphics.Color
import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

/**
 * A colour of the brand kit, alone or in a palette ([paletteId] > 0). Its "data" holds the colour
 * as hex text under "value" and the palette under "palette_id". A colour of [type] "SECTION" is no
 * colour but the header row of a palette in the colour list.
 */
class BrandKitColor : BrandKitAsset {

    /** "#RRGGBB" */
    var value: String = "#000000"

    var paletteId: Long = 0L

    /** The kit's default colour */
    var isDefault: Boolean = false

    /** The asset kind, or "SECTION" for a palette header */
    var type: String = kind

    constructor(type: String = BrandKitAssetType.COLOR.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        joItem.optJSONObject("data")?.let { data ->
            value = data.optString("value", value)
            paletteId = data.optLong("palette_id")
            isDefault = data.optBoolean("is_default")
        }
    }

    /** The colour as an Android colour int; black when [value] can't be read */
    var color: Int
        get() = try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            Color.BLACK
        }
        set(c) {
            value = String.format("#%06X", 0xFFFFFF and c)
        }

    val hex: String get() = value

    /** The colour's "data" part, as palettes list their colours */
    override val jo: JSONObject get() = toJson(JSONObject().put("name", name))

    override fun toJson(jo: JSONObject): JSONObject = jo.apply {
        put("value", value)
        if (paletteId > 0L)
            put("palette_id", paletteId)
        put("is_default", isDefault)
    }

    /** The body of a request that makes or changes this colour */
    fun toRequestJson(): JSONObject = toJson()

    override fun clone() = BrandKitColor(toJsonWithId())
}
