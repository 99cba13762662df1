package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A template shown as a preview of a format or collection (a company's preview collection): a
 * [Template] with the preview's id, its [thumbnail] as the preview image and [formatSize] as the
 * preview's size, so the template lists show it like any template.
 */
class PreviewTemplate(
    id: Long,
    @SerializedName("thumbnail")
    val thumbnail: String,
    @SerializedName("format_size")
    val formatSize: Size?
) : Template() {
    init {
        this.id = id
    }

    // Read on access: Gson makes a format's preview templates without running a constructor, so
    // values set in init would stay unset.
    override var previewImageUrl: String?
        get() = thumbnail
        set(value) { super.previewImageUrl = value }

    override var previewWidth: Float
        get() = formatSize?.width ?: super.previewWidth
        set(value) { super.previewWidth = value }

    override var previewHeight: Float
        get() = formatSize?.height ?: super.previewHeight
        set(value) { super.previewHeight = value }
}
