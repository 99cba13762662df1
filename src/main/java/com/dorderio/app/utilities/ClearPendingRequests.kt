/*
 * Wipes the stored pending requests and hands back an empty list.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PendingDesignRequest

internal fun TemplateAutomation.clearPendingRequests(): List<PendingDesignRequest> {
    savePendingRequests(null)
    return emptyList()
}
