/*
 * Sends one subscribe message for each pending design request, carrying its channel and the user's
 * token and hash.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserToken

internal suspend fun subscribeToPendingDesigns(pendingRequests: List<PendingDesignRequest>?) {
    // A null list falls back to TemplateAutomation's pending requests, and an empty list
    // subscribes nothing.
    for (req in pendingRequests ?: TemplateAutomation.getPendingRequests()) {
        if (req.id == "###TEMP###")
            continue

        PendingDesignWsPinger.socket?.subscribe(
            """
                {"channel":"${req.channel}","credentials":{"token":"${getUserToken()}","hash":"${getUserHash()}"}}
                """.trimIndent()
        )
    }
}
