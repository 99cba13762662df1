/*
 * When the socket opens, it logs, runs the optional callback, then subscribes to pending designs.
 */
package com.dorderio.app.network.ws

import com.dorderio.core.util.Logger2

suspend fun onSocketOpen(onOpen: (suspend () -> Unit)?) {
    Logger2.d("PendingDesignWsPinger socket on EVENT_OPEN")
    onOpen?.invoke()

    subscribeToPendingDesigns(null)
}
