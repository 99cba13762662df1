package com.dorderio.app.model

/**
 * A project kept in step with the server: it lives in a server folder and may be uploading or
 * downloading, with a notification showing the transfer. Its cache key describes it.
 */
abstract class SyncItem : ProjectItem() {
    abstract var folderId: Long

    abstract var notificationId: Int?

    abstract var transferState: TransferState?

    override val descriptionFromMap: String
        get() = getCacheKey()

    override val dimensionOverride: Int?
        get() = null

    override val thumbnail: ProjectThumbnail?
        get() = null

    @Transient
    override var timestampMs: Long = 0L

    abstract override fun getCacheKey(): String
}
