package com.dorderio.app.model

import android.net.Uri
import com.dorderio.app.utilities.replaceImageSize
import com.google.gson.annotations.SerializedName

/** One page of a [RestrictedTemplate]; its image URL carries a size segment like [Template]'s. */
class TemplatePage {

    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("name")
    var pageName: String? = null

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    @SerializedName("image_url")
    var imageUrl: String? = null

    /**
     * The page image covering [width] x [height] pixels, no larger than [maxScale] times the page;
     * the template's image when the page has none.
     */
    fun imageUrl(template: Template, width: Double, height: Double, fallback: Boolean, maxScale: Double): String? {
        val pageSide = maxOf(this.width, this.height) * maxScale
        val side = maxOf(width, height).let { if (pageSide > 0) minOf(it, pageSide) else it }
        return imageUrl?.replaceImageSize(Template.sizeSegment(side, side))?.let { Template.onHost(it, fallback) }
            ?: template.imageUrl(width, height, fallback)
    }

    /** The page preview in [format] (see [Template.previewUrl]), the template's when the page has no image. */
    fun previewUrl(template: Template, format: LayoutFormat?, project: Project?, fallback: Boolean = false, minAspectRatio: Double? = null): String? {
        val url = imageUrl ?: return template.previewUrl(format, project, fallback, minAspectRatio)
        val builder = Uri.parse(url.replaceImageSize("/877/")).buildUpon()
        if (format != null && format.key != null && format.id != template.formatId)
            builder.appendQueryParameter("format", format.key)
        if (minAspectRatio != null)
            builder.appendQueryParameter("min_aspect_ratio", minAspectRatio.toString())
        return Template.onHost(builder.build().toString(), fallback)
    }

    fun pagePreviewUrl(template: Template, format: LayoutFormat?, project: Project?, fallback: Boolean = false): String? =
        previewUrl(template, format, project, fallback)
}
