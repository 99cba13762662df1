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
        previewImageUrl = thumbnail
        formatSize?.let {
            previewWidth = it.width
            previewHeight = it.height
        }
    }
}
