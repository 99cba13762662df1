package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/** A template shown as a preview of a format or collection */
class PreviewTemplate(
    @SerializedName("id")
    val id: Long,
    @SerializedName("thumbnail")
    val thumbnail: String,
    @SerializedName("format_size")
    val size: Size?
)
