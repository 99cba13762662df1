/*
 * Socket lifecycle states, where active is true only while opening, open or reconnecting.
 */
package com.dorderio.app.network.ws

enum class SocketState(val active: Boolean) {
    CLOSED(false),
    CLOSING(false),
    CONNECT_ERROR(false),
    RECONNECT_ATTEMPT(true),
    RECONNECTING(true),
    OPENING(true),
    OPEN(true)
}
