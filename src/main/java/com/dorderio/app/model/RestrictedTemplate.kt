package com.dorderio.app.model

import com.dorderio.core.base.cacheDir
import com.google.gson.annotations.SerializedName
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A template (or a set of templates, one per page) a company restricts its designs to. It lists
 * its pages and the formats it may be used in; it may need unlocking ([isUnlocked]) and can be a
 * print product (t-shirt, mug ...). Its SVGs and fonts are kept in [folder].
 */
class RestrictedTemplate : Template() {

    @SerializedName("pages")
    var pages: List<TemplatePage> = emptyList()

    @SerializedName("formats")
    var formats: List<LayoutFormat> = emptyList()

    /** Key of the template's format (the server's "format" when it is a key, see [prepareJson]) */
    @SerializedName("format_key")
    var formatKey: String? = null

    @SerializedName("is_unlocked")
    override var isUnlocked: Boolean = false

    @SerializedName("is_auto_create")
    var isAutoCreate: Boolean = false

    @SerializedName("is_excluded")
    var excluded: Boolean = false

    @SerializedName("animation_url")
    var animationUrl: String? = null

    @SerializedName("print_product")
    var printProduct: PrintProduct? = null

    val key: String? get() = templateKey

    val templateId: Long get() = id

    /** The format to design in: the stated one, else the first allowed format */
    val layoutFormat: LayoutFormat? get() = format ?: formats.firstOrNull()

    /** The generated SVG of this template */
    val file: File get() = File(folder, "$id.svg")

    /**
     * The generated SVG of the template's page at index [page] (named by the page's id, as the
     * generated templates' archive names its entries); throws for an index the template lacks.
     */
    fun pageSvgFile(page: Int): File = File(folder, "${pages[page].id}.svg")

    override val isMultiPage: Boolean get() = pages.size > 1

    fun items(): List<TemplatePage> = pages

    fun isExcluded(): Boolean = excluded

    /** A template of several pages is a set, whose pages can be picked one by one. */
    fun supportsSets(): Boolean = pages.size > 1

    fun assignId(id: Long) {
        this.id = id
    }

    /** Forgets the sizes measured for the previous previews, so they are measured again. */
    fun invalidate() {
        size = null
        imageSize = null
    }

    companion object {
        /** Generated template SVGs and their fonts.css */
        val folder: File get() = File(cacheDir, "templates").also { it.mkdirs() }

        fun dir(): File = folder

        fun svgFolder(): File = folder

        fun cacheFolder(): File = folder

        fun previewFolder(): File = File(cacheDir, "template_previews").also { it.mkdirs() }

        fun previewDirectory(): File = previewFolder()

        /**
         * Readies the server's template objects for Gson: a "format" given as a key moves to
         * "format_key", missing "pages"/"formats" become empty lists and "print_product" types
         * ("t-shirt") become the [PrintProduct] names.
         */
        fun prepareJson(array: JSONArray) {
            for (i in 0 until array.length())
                array.optJSONObject(i)?.let { prepareJson(it) }
        }

        fun prepareJson(template: JSONObject) {
            val format = template.opt("format")
            if (format is String) {
                template.remove("format")
                if (!template.has("format_key")) template.put("format_key", format)
            }
            if (template.isNull("pages")) template.put("pages", JSONArray())
            if (template.isNull("formats")) template.put("formats", JSONArray())
            template.optString("print_product").takeIf { it.isNotEmpty() }?.let { type ->
                val product = PrintProduct.values().firstOrNull { it.type == type || it.name == type }
                if (product != null) template.put("print_product", product.name) else template.remove("print_product")
            }
        }

        fun normalize(array: JSONArray) = prepareJson(array)
    }
}
