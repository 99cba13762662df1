package com.dorderio.app.model

import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.toFontStyleName
import com.google.gson.annotations.SerializedName

/**
 * A font family the editor can set text in: its name and, per style ("Regular", "BoldItalic" ...),
 * the URL of the font file. Known families are those of [Fonts] (brand kit and Google fonts); a
 * family read from a design that none of them has is [isMissing].
 */
open class FontFamily(familyName: String) : Cloneable {

    @SerializedName("family")
    var familyName: String = familyName
        get() = field ?: ""

    /** Server id of a brand kit font family */
    @SerializedName("id")
    var id: String? = null

    /** Font file URL per style name */
    @SerializedName("urls")
    var urlsByVariant: MutableMap<String, String> = LinkedHashMap()
        get() = field ?: LinkedHashMap<String, String>().also { field = it }

    /** The fonts are on the device (embedded in the app or system fonts) */
    @Transient
    var isLocal = false

    /** The brand kit the family was listed from (BrandKitContext.buildFontItems) */
    @Transient
    var brandKit: com.dorderio.app.fragments.library.BrandKitContext? = null

    /** No known family has this name; text set in it is shown in a fallback font */
    @Transient
    var isMissing = false

    val name: String get() = familyName

    /** The family's name, under its JSON key */
    val family: String get() = familyName

    /** Uploaded by the user or company to a brand kit: such families have a server id */
    fun isUploaded(): Boolean = id != null

    var fontId: Long?
        get() = id?.toLongOrNull()
        set(value) {
            id = value?.toString()
        }

    /** Font file URL per style name */
    open fun variants(): Map<String, String> = urlsByVariant

    open val urls: Map<String, String> get() = variants()

    /** The font files by the keys the family's source names its variants with */
    open val files: Map<String, String> get() = variants()

    open val variantKeys: List<String> get() = variants().keys.toList()

    /**
     * The family cut down to its style [variant] (a key of [variantKeys]), to show or load that style
     * alone; with [closest] a missing style falls back to the nearest one, else null.
     */
    fun findVariant(variant: String, closest: Boolean): FontStyleVariant? {
        val styles = variants()
        val style = when {
            styles.containsKey(variant) -> variant
            closest && styles.isNotEmpty() ->
                closestStyle(weightOfStyleName(variant), isItalicStyleName(variant)).takeIf { styles.containsKey(it) }
            else -> null
        } ?: return null
        return FontStyleVariant(this, style, styles.getValue(style))
    }

    /** The family cut down to its style [key] for a font list (see [findVariant]); a Google family gives a Google family. */
    open fun variant(key: String, closest: Boolean): FontFamily? = findVariant(key, closest)

    /** The style name of [weight] (100..900) and [italic], e.g. 700 + italic = "BoldItalic" */
    fun styleName(weight: Int, italic: Boolean): String =
        "$weight${if (italic) "italic" else ""}".toFontStyleName()

    /** The family's style of [weight] and [italic], null when it has none */
    fun styleFor(weight: Int, italic: Boolean): String? = styleName(weight, italic).takeIf { variants().containsKey(it) }

    /** The family's style of [weight] and [italic], null when it has none */
    fun variantName(weight: Int, italic: Boolean): String? = styleFor(weight, italic)

    /** The family's style nearest to [weight], preferring the same slant; "Regular" when it lists none */
    fun closestStyle(weight: Int, italic: Boolean): String =
        variantKeys.minWithOrNull(compareBy<String>({ isItalicStyleName(it) != italic }, { Math.abs(weightOfStyleName(it) - weight) }))
            ?: styleName(400, false)

    /** The font file of [weight] and [italic], or of the nearest style */
    fun variantUrl(weight: Int, italic: Boolean): String? = variants()[styleFor(weight, italic) ?: closestStyle(weight, italic)]

    public override fun clone(): FontFamily = (super.clone() as FontFamily).also {
        it.id = id
        it.isLocal = isLocal
        it.isMissing = isMissing
        it.urlsByVariant = LinkedHashMap(urlsByVariant)
    }

    override fun toString() = familyName

    companion object {
        private val weights = listOf(
            "Thin" to 100, "ExtraLight" to 200, "Light" to 300, "Regular" to 400, "Medium" to 500,
            "SemiBold" to 600, "Bold" to 700, "ExtraBold" to 800, "Black" to 900
        )

        fun weightOfStyleName(style: String): Int {
            val normal = style.toFontStyleName().removeSuffix("Italic").ifEmpty { "Regular" }
            return weights.firstOrNull { it.first == normal }?.second ?: 400
        }

        fun isItalicStyleName(style: String): Boolean = style.toFontStyleName().endsWith("Italic")

        private fun known(): Sequence<FontFamily> = Fonts.fontFamilies.asSequence() + Fonts.googleFonts.asSequence()

        /** The known family of [name] (case ignored), or null */
        fun findOrNull(name: String?): FontFamily? =
            name?.trim()?.takeIf { it.isNotEmpty() }?.let { n -> known().firstOrNull { it.familyName.equals(n, true) } }

        /**
         * The known family of [name], else the known family sharing the longest leading part of the
         * name (at least its first word), else a missing family of that name.
         */
        fun find(name: String): FontFamily {
            findOrNull(name)?.let { return it }

            val wanted = name.trim().lowercase()
            val firstWord = wanted.substringBefore(' ')
            return known()
                .filter { firstWord.isNotEmpty() && it.familyName.lowercase().substringBefore(' ') == firstWord }
                .maxByOrNull { it.familyName.lowercase().commonPrefixWith(wanted).length }
                ?: FontFamily(name).also { it.isMissing = true }
        }

        fun fromNameOrNull(name: String?): FontFamily? = findOrNull(name)

        fun fromName(name: String): FontFamily = findOrNull(name) ?: FontFamily(name).also { it.isMissing = true }
    }
}
