/*
 * Holding the shared mutex, drops every pending request with the given automation id and saves the
 * remaining list. It then fills the message's missing ids from a request that fits the current
 * context.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationMessage
import com.dorderio.app.model.AutomationType
import kotlinx.coroutines.sync.withLock

/**
 * @return whether a removed request for the given [automationId] matched the current context
 */
private suspend fun removePendingDesignRequestLocked(automationId: String, message: AutomationMessage?): Boolean = mutex.withLock {
    // Works on a mutable copy, so the stored list changes only through savePendingRequests.
    val pendingRequests = TemplateAutomation.getPendingRequestsInternal().toMutableList()
    val matchingRequests = pendingRequests.filter { it.automationId == automationId }

    if (matchingRequests.isEmpty())
        return false

    pendingRequests.removeAll(matchingRequests)
    TemplateAutomation.savePendingRequests(pendingRequests)

    // This is lazy because the || below reads it only for non-WORKSPACE requests.
    val activeCompanyId by lazy { getActiveCompanyIdLong() }

    // WORKSPACE requests always fit. Other requests fit only when their workspaceId equals the
    // active company id, and the first fit wins.
    val matchForCurrentContext = matchingRequests.find { it.type == AutomationType.WORKSPACE || it.workspaceId == activeCompanyId }

    // Only null fields are filled, so ids already present in the message are kept.
    if (matchForCurrentContext != null && message != null) {
        if (message.folderId == null)
            message.folderId = matchForCurrentContext.folderId
        if (message.parentFolderId == null)
            message.parentFolderId = matchForCurrentContext.parentFolderId
        if (message.companyId == null)
            message.companyId = matchForCurrentContext.companyId
    }

    // The requests were removed and saved even when this returns false.
    matchForCurrentContext != null
}
