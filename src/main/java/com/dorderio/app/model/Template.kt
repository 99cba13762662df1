package com.dorderio.app.model

import android.net.Uri
import com.dorderio.app.ServerConfig
import com.dorderio.app.utilities.replaceImageSize
import com.google.gson.annotations.SerializedName

/**
 * A design template of the template lists (parsed with Gson from the server's template lists). Its
 * preview image URL carries a size segment ("/344/", "/877/", "/1754/") that is swapped for the size
 * wanted; a preview in another format than the template's own asks the server for that format.
 */
open class Template : TemplateListEntry, Identifiable {

    @SerializedName("id")
    override var id: Long = 0L

    @SerializedName("name")
    var name: String? = null

    @SerializedName("title")
    override var title: String? = null

    @SerializedName("key")
    var templateKey: String? = null

    /** Id of the layout format the template is designed in */
    @SerializedName("format_id")
    var formatId: String? = null

    /** A restricted template the user unlocked (RestrictedTemplate reads it from the server); other templates have no lock to lift. */
    open val isUnlocked: Boolean get() = false

    @SerializedName("format")
    var format: LayoutFormat? = null

    @SerializedName("image_url")
    open var previewImageUrl: String? = null

    @SerializedName("preview_width")
    open var previewWidth: Float = 0f

    @SerializedName("preview_height")
    open var previewHeight: Float = 0f

    @SerializedName("is_premium")
    var isPremium: Boolean = false

    @SerializedName("is_deleted")
    var isDeleted: Boolean = false

    @SerializedName("is_editable")
    var isEditable: Boolean = true

    @SerializedName("has_permissions")
    var hasPermissions: Boolean = false

    @SerializedName("pages_count")
    var pageCount: Int = 1

    /** Position of this template within its template set */
    @SerializedName("index_in_set")
    var indexInSet: Int = 0

    @SerializedName("credits")
    var credits: Int = 1

    /** A stand-in cell shown while the list loads; tapping it does nothing */
    @Transient
    var isPlaceholder: Boolean = false

    /** The size of the preview image as loaded, for templates shown without a format */
    @Transient
    var imageSize: Size? = null

    @Transient
    override var size: Size? = null

    val isRemoved: Boolean get() = isDeleted

    open val isMultiPage: Boolean get() = pageCount > 1

    /** The preview's stated size, else null */
    val previewSize: Size?
        get() = if (previewWidth > 0f && previewHeight > 0f) Size(previewWidth, previewHeight) else null

    override fun getBaseSize(): Size? = previewSize

    /** Credits it takes to unlock the template */
    fun requiredCredits(format: LayoutFormat?): Int = credits

    fun getRequiredCredit(format: LayoutFormat?): Int = requiredCredits(format)

    override fun requiredCredit(format: LayoutFormat?): Int = requiredCredits(format)

    /**
     * The preview image URL for [format] (the template's own format when null). With [fallback] the
     * image is asked of the fallback host. Previews of templates much wider than tall are asked with
     * [minAspectRatio] so the server pads them.
     */
    open fun previewUrl(format: LayoutFormat?, project: Project?, fallback: Boolean = false, minAspectRatio: Double? = null): String? {
        val url = previewImageUrl ?: return null
        val builder = Uri.parse(url.replaceImageSize("/877/")).buildUpon()
        if (format != null && format.key != null && format.id != formatId)
            builder.appendQueryParameter("format", format.key)
        if (minAspectRatio != null)
            builder.appendQueryParameter("min_aspect_ratio", minAspectRatio.toString())
        return onHost(builder.build().toString(), fallback)
    }

    /** The preview image URL at the size segment that covers [width] x [height] pixels. */
    fun imageUrl(width: Double, height: Double, fallback: Boolean = false): String? =
        previewImageUrl?.replaceImageSize(sizeSegment(width, height))?.let { onHost(it, fallback) }

    companion object {
        /** The smallest image size segment that covers the larger side, "/1754/" beyond that */
        fun sizeSegment(width: Double, height: Double): String {
            val side = maxOf(width, height)
            return when {
                side <= 344 -> "/344/"
                side <= 877 -> "/877/"
                else -> "/1754/"
            }
        }

        /** [url] moved from the assets host to its fallback host when [fallback] is set */
        fun onHost(url: String, fallback: Boolean): String =
            if (fallback && url.startsWith(ServerConfig.assetsHost()))
                ServerConfig.assetsFallbackHost() + url.removePrefix(ServerConfig.assetsHost())
            else url
    }
}
