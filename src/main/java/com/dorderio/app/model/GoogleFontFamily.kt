package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.toFontStyleName
import com.google.gson.annotations.SerializedName

/**
 * A Google font family as the Google Fonts list gives it (read with Gson):
 * `{"family": "Nunito", "category": "sans-serif", "variants": ["regular", "700italic"],
 * "subsets": ["latin"], "files": {"regular": "https://...ttf", ...}}`.
 */
class GoogleFontFamily : FontFamily("") {

    @SerializedName("category")
    var category: String? = null

    @SerializedName("variants")
    var variantNames: List<String>? = null

    @SerializedName("subsets")
    var subsetList: List<String>? = null

    /** Font file URL per Google variant ("regular", "700italic" ...) */
    @SerializedName("files")
    var fileUrls: Map<String, String>? = null

    /** Whether the family is in each brand kit; absent until known */
    @Transient
    private var addedTo: MutableMap<BrandKitContext, Boolean>? = null

    val subsets: List<String> get() = subsetList.orEmpty()

    val displayName: String get() = familyName

    /** Font file URL per Google variant */
    override val files: Map<String, String> get() = fileUrls.orEmpty()

    /** Font file URL per style name ("Regular", "BoldItalic" ...) */
    override fun variants(): Map<String, String> =
        files.entries.associate { (variant, url) -> variant.toFontStyleName() to url }

    /**
     * The family cut down to its style [key] (a key of [variantKeys]: "Regular", "BoldItalic" ...),
     * to list or pick that style alone; with [closest] a missing style falls back to the nearest one.
     * Null when there is no such style.
     */
    override fun variant(key: String, closest: Boolean): GoogleFontFamily? {
        val style = findVariant(key, closest)?.style ?: return null
        val file = files.entries.firstOrNull { it.key.toFontStyleName() == style } ?: return null
        return GoogleFontFamily().also {
            it.familyName = familyName
            it.id = id
            it.category = category
            it.subsetList = subsetList
            it.variantNames = listOf(file.key)
            it.fileUrls = mapOf(file.key to file.value)
        }
    }

    /** Whether the family is in the brand kit of [context]; null while not known */
    fun isAddedTo(context: BrandKitContext): Boolean? = addedTo?.get(context)

    fun setAddedTo(context: BrandKitContext, added: Boolean) {
        (addedTo ?: HashMap<BrandKitContext, Boolean>().also { addedTo = it })[context] = added
    }
}
