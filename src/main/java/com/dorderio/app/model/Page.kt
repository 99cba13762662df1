package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.replaceImageSize
import com.dorderio.core.base.filesDir
import com.google.gson.annotations.SerializedName
import java.io.File
import kotlin.jvm.internal.Ref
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

    /** The page's layout code as the server states it (null when it has none) */
    @SerializedName("code")
    var code: String? = null

    /**
     * Gives the page the wide layout: the longer side becomes its width (pages of the older layout
     * code are stored with their sides the other way round).
     */
    fun newOrWiderLayout() {
        if (height > width) {
            val side = width
            width = height
            height = side
        }
    }

    /** The page's name as the server gives it (empty when it has none) */
    @SerializedName("label")
    var label: String = ""

    /** [label], as the print order lists the page */
    val title: String get() = label

    /** When the page was last modified (seconds), as the server states it */
    @SerializedName("updated_at")
    var lastModified: Long = 0L

    /** The page's id on the server */
    val remoteId: Long get() = id

    /** The numeric id of the design the page belongs to; set when the design is read, not stored with the page. */
    @Transient
    var projectId: Long = 0L

    /** Whether the page is locked against changes (e.g. by the template it comes from) */
    @SerializedName("is_locked")
    var isLocked: Boolean = false

    /** Name of the page's entry animation, null for none */
    @SerializedName("animation")
    var animation: String? = null

    /** The animation of each animated element of the page, by element id */
    @SerializedName("element_animations")
    var elementAnimations: MutableMap<String, String>? = null

    /** Elements animated together: each group maps its animation to the ids of its elements */
    @SerializedName("group_animations")
    var groupAnimations: MutableList<MutableMap<String, MutableList<String>>>? = null

    /** Whether the page's elements animate together rather than one after another */
    @SerializedName("animate_elements_together")
    var animateElementsTogether: Boolean = false

    /** The element animations of the page, by element id */
    fun animations(): Map<String, String>? = elementAnimations

    /** How long the page is shown in an animated export, in ms (0 = the default) */
    @SerializedName("page_duration_ms")
    var pageDuration: Long = 0L

    /** Length of the page's in and out animations, in ms (0 = the default) */
    @SerializedName("in_out_duration_ms")
    var inOutDuration: Long = 0L

    /** The page's own length (its animated content), in ms */
    @SerializedName("duration_ms")
    var duration: Long = 0L

    /**
     * The small preview image: the server's image at "/344/", else the local rendering; empty only for the empty Page
     * (the "add page" tile): a page whose image is not made yet stands by its id
     */
    val thumbnail: String get() = getUrl("/344/") ?: path ?: if (id == 0L) "" else id.toString()

    /** The page's format name, else its size and unit, for labels */
    fun formatDescription(project: Project, approximateSize: Boolean): String =
        getFormatName(project, approximateSize) ?: "${width.toInt()} x ${height.toInt()} $unit"

    /** The last edited version of this page's SVG, kept on the device until saved or discarded */
    val versionFile: File
        get() = File(File(filesDir, "page_versions").also { it.mkdirs() }, "$id.svg")

    /** The page image at [desiredSize] (e.g. "/877/"), or null when the page has no image yet */
    fun getUrl(desiredSize: String): String? = imageUrl?.replaceImageSize(desiredSize)

    /**
     * The page image covering [width] x [height] pixels, no larger than [maxScale] times the page
     * (as TemplatePage.imageUrl picks its size segment), or null when the page has no image yet.
     */
    fun imageUrl(width: Double, height: Double, maxScale: Double): String? {
        val pageSide = maxOf(this.width, this.height) * maxScale
        val side = maxOf(width, height).let { if (pageSide > 0) minOf(it, pageSide) else it }
        return getUrl(Template.sizeSegment(side, side))
    }

    /** Whether the page is measured in pixels (else in a print unit such as mm or in). */
    fun isPixels(): Boolean = unit == "px"

    /**
     * The name of the layout format of this page: the one the server states, else the known format of
     * the same unit and size, preferring the project's own format. With [approximateSize] sizes within
     * one unit count as equal.
     */
    fun getFormatName(project: Project, approximateSize: Boolean): String? {
        format?.let { return it }

        val matching = Ref.ObjectRef<LayoutFormat?>()
        val matcher = ProjectPageFormatMatcher(FormatFinder(this), project.getStoredFormat(), matching, project.isPdf, false, false, approximateSize, Ref.ObjectRef())
        Dorderio.formatsRepository.getFlattenedFormats().forEach { matcher(it, null) }

        return matching.element?.name
    }

    /** Whether [format] has this page's unit and size (within one unit with [approximateSize]). */
    fun matchesSize(format: LayoutFormat, approximateSize: Boolean): Boolean =
        (format.unit ?: "px") == unit && if (approximateSize)
            abs(format.width - width) <= 1f && abs(format.height - height) <= 1f
        else
            format.width == width && format.height == height
}
