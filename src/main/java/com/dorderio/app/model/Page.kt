package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.replaceImageSize
import com.dorderio.core.base.filesDir
import com.google.gson.annotations.SerializedName
import java.io.File
import kotlin.math.abs

/**
 * One page (design) of a [Project]. Server pages carry an image URL whose size segment ("/344/",
 * "/877/", "/1754/") is swapped for the size wanted; pages of a raw PDF are rendered to [path] on
 * the device. An empty Page (id 0) stands for the "add page" tile in page lists.
 */
class Page {

    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("width")
    var width: Float = 0f

    @SerializedName("height")
    var height: Float = 0f

    @SerializedName("unit")
    var unit: String = "px"

    /** Name of the page's layout format when the server states it */
    @SerializedName("format")
    var format: String? = null

    @SerializedName("image_url")
    var imageUrl: String? = null

    /** Local rendering of a raw PDF page */
    var path: String? = null

    /** The last edited version of this page's SVG, kept on the device until saved or discarded */
    val versionFile: File
        get() = File(File(filesDir, "page_versions").also { it.mkdirs() }, "$id.svg")

    /** The page image at [desiredSize] (e.g. "/877/"), or null when the page has no image yet */
    fun getUrl(desiredSize: String): String? = imageUrl?.replaceImageSize(desiredSize)

    /**
     * The name of the layout format of this page: the one the server states, else the known format of
     * the same unit and size, preferring the project's own format. With [approximateSize] sizes within
     * one unit count as equal.
     */
    fun getFormatName(project: Project, approximateSize: Boolean): String? {
        format?.let { return it }

        val matching = Dorderio.formatsRepository.getFlattenedFormats().filter {
            (it.unit ?: "px") == unit && if (approximateSize)
                abs(it.width - width) <= 1f && abs(it.height - height) <= 1f
            else
                it.width == width && it.height == height
        }

        return (matching.firstOrNull { it.name == project.getStoredFormat() } ?: matching.firstOrNull())?.name
    }
}
