package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.base.getObject

internal suspend fun TemplateAutomation.loadPendingRequests(): List<PendingDesignRequest> {
    var pendingRequests = getUserPreferences().getObject<List<PendingDesignRequest>>("prefsKeyAutoCreateRequests", PendingRequestsTypeToken())

    // We only need to refresh the projects/folders list if at least 1 request is incomplete. Just clearing
    // an empty list requires an update, but not a project list refresh.
    if (pendingRequests.isEmpty()) {
        // An empty list is still saved so the stored value is rewritten, without triggering a
        // project refresh.
        savePendingRequests(pendingRequests)
        pendingRequests = emptyList()
    } else {
        // Requests missing data or created more than ten minutes ago are dropped
        val (validRequests, invalidRequests) = pendingRequests.partition { it.id != null && it.templateId != null && it.createdAt + 600000 > System.currentTimeMillis() }

        pendingRequests = validRequests

        // Projects are refreshed only when something was dropped, since only then the shown list
        // may be stale.
        if (invalidRequests.any())
            savePendingRequests(pendingRequests).also { notifyRefreshProjects() }
        else
            savePendingRequests(pendingRequests)
    }

    return pendingRequests
}
