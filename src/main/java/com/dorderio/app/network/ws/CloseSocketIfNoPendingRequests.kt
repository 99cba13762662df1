/*
 * Closes the pinger's socket only when the automation has no pending requests left.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.utilities.TemplateAutomation

internal suspend fun closeSocketIfNoPendingRequests() {
    if (TemplateAutomation.getPendingRequests().isEmpty())
        PendingDesignWsPinger.closeSocket()
}
