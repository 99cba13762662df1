package com.dorderio.app.model

/**
 * An entry of the projects lists: a design/PDF project ([Project], through [SyncItem]) or a video
 * project. A list row can also stand for an ad ([ad] at [adPosition]) instead of a project.
 */
abstract class ProjectItem {
    /** The item described as JSON; it also serves as the item's cache key. */
    abstract val descriptionFromMap: String

    abstract val dimensionOverride: Int?

    abstract val thumbnail: ProjectThumbnail?

    abstract var timestampMs: Long

    /** The ad this row shows in place of a project, if it is an ad row. */
    @Transient
    var ad: Ad? = null

    /** The list position the ad row was inserted at. */
    @Transient
    var adPosition: Int? = null

    abstract fun getTitle(): String

    abstract fun setTitle(value: String)

    /** The title as callers read and write it, through [getTitle] and [setTitle]. */
    var title: String
        @JvmName("titleValue") get() = getTitle()
        @JvmName("titleValue") set(value) = setTitle(value)

    open fun getCacheKey(): String = descriptionFromMap

    /** The cache key as callers read it, through [getCacheKey]. */
    val cacheKey: String
        @JvmName("cacheKeyValue") get() = getCacheKey()
}
