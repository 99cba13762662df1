/*
 * Refreshes the propagation requests first, then subscribes the pinger with the same context,
 * force flag and open callback.
 */
package com.dorderio.app.network.ws

import android.content.Context
import com.dorderio.app.utilities.TemplateAutomation

suspend fun loadRequestsAndSubscribe(listener: Context, force: Boolean, onOpen: (suspend () -> Unit)?) {
    TemplateAutomation.updatePropagationRequests(listener)
    PendingDesignWsPinger.subscribeSuspending(listener, force, onOpen)
}
