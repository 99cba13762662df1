package com.dorderio.app.model

import androidx.annotation.Keep

/**
 * An automation the user started that is still making designs, kept (Gson, in the preferences)
 * until the server reports it done: [id] is the server's automation id.
 */
@Keep
class PendingDesignRequest(
    val id: String,
    val type: AutomationType
) {
    /** The workspace the designs are made in (workspace automations). */
    var companyId: Long? = null
    var folderId: Long? = null
    var projectId: String? = null

    /** The user the request was first stored under. */
    var userId: String? = null
    var parentFolderId: Long? = null

    /** The request that started this one, for automations run inside another. */
    var parentId: String? = null

    /** The linked workspace templates are propagated to. */
    var workspaceId: Long? = null

    /** The server's id of the folder being filled, and its path, once known. */
    var guid: String? = null
    var path: String? = null

    val createdAt: Long = System.currentTimeMillis()

    /** The collection the designs are made for (collection automations). */
    var collectionId: Long? = null

    /** The id the socket's create message carried for the automation. */
    var campaignId: String? = null

    /** A request announced by the pending-designs socket, with the ids its message carried. */
    constructor(
        id: String,
        type: AutomationType,
        folderId: Long?,
        collectionId: Long?,
        workspaceId: Long?,
        campaignId: String?
    ) : this(id, type) {
        this.folderId = folderId
        this.collectionId = collectionId
        this.workspaceId = workspaceId
        this.campaignId = campaignId
    }

    val automationId: String get() = id

    /** The request's name on the pending-designs socket: its id, after the channel's prefix */
    val name: String get() = id

    /** The socket channel the request's progress comes on: campaign channels for collections */
    val channel: String
        get() = (if (type == AutomationType.COLLECTION) "webrand_campaign_" else "content_automation_") + id
}
