/*
 * Models a brand-kit font: a family with a list of per-variant file sources, built from or written
 * back to JSON and inserted at the front of the context's font lists. findVariant maps a requested
 * style to the nearest variant the sources provide, matching italics first and then weight.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext

import com.dorderio.app.utilities.mapInto
import com.dorderio.core.util.log
import org.json.JSONArray
import org.json.JSONObject

class BrandKitFont : BrandKitAsset {
    class Source(
        var source: String,
        val variant: String = "",
        val type: String = "ttf"
    ) {
        /**
         * source and type are required and throw if missing, while variant falls back to an empty
         * string.
         */
        constructor(joSource: JSONObject) : this(
            joSource.getString("source"),
            joSource.optString("variant"),
            joSource.getString("type")
        )
    }

    val family: String
    var sources = mutableListOf<Source>()
    val systemFont: Boolean
    val embeddedFont: Boolean

    constructor(family: String = "", type: String = BrandKitAssetType.FONT.toString()) : super(0L, type, 0, 0L) {
        this.family = family
        systemFont = false
        embeddedFont = false
    }

    constructor(joItem: JSONObject) : super(joItem) {
        val joData = joItem.getJSONObject("data")

        // name keeps the value set by the superclass unless data carries a non-null name.
        if (!joData.isNull("name")) name = joData.getString("name")
        family = joData.optString("family")
        systemFont = joData.optBoolean("is_system_font")
        embeddedFont = joData.optBoolean("is_embedded_font")
        joData.getJSONArray("sources").mapInto(sources) { Source(it as JSONObject) }
    }

    /**
     * When obtained is true, a missing font list or a font already holding this assetId means
     * nothing is inserted and null is returned. Otherwise the font and its section items go to
     * index 0.
     */
    override fun insertInto(context: BrandKitContext, parentId: Long, obtained: Boolean): BrandKitAssetType? {
        val fonts = getBrandKitFonts(context)
        if (obtained && (fonts == null || fonts.any { it.assetId == assetId })) return null
        (context.brandKitSections as? MutableList<FontFamily>)?.addAll(0, context.buildFontItems(listOf(this)))
        (fonts as? MutableList<BrandKitFont>)?.add(0, this)
        return BrandKitAssetType.FONT
    }

    /** The font's name as shown, its family when it has none. */
    fun getDisplayName(): String = name.ifEmpty { family }

    /**
     * Example: with sources Regular, Bold and BoldItalic, a request for SemiBoldItalic keeps only
     * BoldItalic after the italic filter and returns it. If no source matches the italic flag, all
     * variants compete on weight distance as given by FontFamily.weightOfStyleName.
     */
    fun findVariant(variant: String): String {
        if (sources.any { it.variant == variant }) {
            return variant
        } else {
            val weight = FontFamily.weightOfStyleName(variant)
            val isItalic = variant.endsWith("italic", true)
            return when {
                sources.isEmpty() -> "Regular"
                // A single source is returned even if its italic style or weight differs from the
                // request.
                sources.size == 1 -> sources.first().variant
                else -> {
                    val searchedVariants = sources.map(Source::variant)
                    log("searchedVariants: $searchedVariants")

                    val filteredByItalic = searchedVariants.filter { isItalic == it.contains("italic", true) }
                    log("filteredByItalic: $filteredByItalic")

                    // Closest weight wins, the first one on a tie
                    val foundVariant = (filteredByItalic.takeIf { it.isNotEmpty() } ?: searchedVariants).minByOrNull {
                        Math.abs(FontFamily.weightOfStyleName(it) - weight)
                    }

                    log("searched weight: $weight, found $foundVariant")

                    // With two or more sources the candidate list is never empty, so minByOrNull
                    // returns a value.
                    foundVariant!!
                }
            }
        }
    }

    override fun clone() = BrandKitFont(toJsonWithId())

    /**
     * An empty family or variant is left out, and the JSON constructors read it back as an empty
     * string through optString.
     */
    override fun toJson(jo: JSONObject) = jo.apply {
        if (family.isNotEmpty())
            put("family", family)

        put("is_system_font", systemFont)
        put("is_embedded_font", embeddedFont)
        put("sources", JSONArray().apply {
            sources.forEach {
                put(JSONObject().apply {
                    put("source", it.source)
                    if (it.variant.isNotEmpty())
                        put("variant", it.variant)
                    put("type", it.type)
                })
            }
        })
    }
}
