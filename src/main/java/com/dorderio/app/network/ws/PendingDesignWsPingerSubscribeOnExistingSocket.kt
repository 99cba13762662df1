/*
 * Points the pinger's existing socket at pending designs: it runs the open callback if the socket
 * is already open, installs a new listener, then subscribes.
 */
package com.dorderio.app.network.ws

import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.withContextCatching

internal suspend fun subscribeOnExistingSocket(
    onOpen: (suspend () -> Unit)?,
    scope: LifecycleCoroutineScope,
    pendingRequests: List<PendingDesignRequest>?
) {
    if (PendingDesignWsPinger.socket?.state == SocketState.OPEN) {
        // The socket is already open, so the "open" handler is dropped and onOpen runs directly
        // here.
        PendingDesignWsPinger.socket?.handlers?.remove("open")
        onOpen?.invoke()
    }

    PendingDesignWsPinger.socket?.messageListener = PendingDesignMessageListener(scope)

    withContextCatching(ioDispatcher) {
        subscribeToPendingDesigns(pendingRequests)
    }
}
