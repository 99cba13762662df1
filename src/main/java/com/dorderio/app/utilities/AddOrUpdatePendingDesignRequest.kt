/*
 * Replaces or appends one pending design request in the stored list under the automation's mutex,
 * so the read, change and save steps of concurrent calls do not interleave.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest
import kotlinx.coroutines.sync.withLock

internal suspend fun TemplateAutomation.addOrUpdatePendingDesignRequestLocked(updateRequest: PendingDesignRequest) = mutex.withLock {
    val newList = getPendingRequestsInternal().toMutableList()

    var existing = newList.find { it.id == updateRequest.id }
    // Without both ids the update may only take the place of the latest temporary placeholder
    if (existing == null && (updateRequest.projectId == null || updateRequest.folderId == null))
        existing = newList.findLast { it.id == "###TEMP###" }

    // A replaced entry keeps its owner's user id; only new entries take the current user's.
    val id = existing?.userId ?: currentUserId()

    updateRequest.userId = id

    if (existing != null)
        newList[newList.indexOf(existing)] = updateRequest
    else
        newList.add(updateRequest)

    savePendingRequests(newList)
}
