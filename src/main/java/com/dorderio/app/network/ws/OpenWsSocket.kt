/*
 * Builds a socket from the pinger's shared client and request builder, attaches the open handler
 * and message listener, stores it as the pinger's current socket, then opens it.
 */
package com.dorderio.app.network.ws

import com.dorderio.core.util.Logger2
import kotlinx.coroutines.CoroutineScope

internal fun PendingDesignWsPinger.openWsSocket(
    scope: CoroutineScope,
    onOpen: (suspend () -> Unit)?
): WsSocket {
    Logger2.log("PendingDesignWsPinger openWsSocket")

    return WsSocket(socketBuilder.client, socketBuilder.requestBuilder).apply {
        handlers["open"] = SocketOpenListener(scope, onOpen)
        messageListener = PendingDesignMessageListener(scope)

        PendingDesignWsPinger.socket = this

        open()
    }
}
