/*
 * Evicts every pooled connection, building the client first if it was never used.
 */
package com.dorderio.app.network.ws

internal fun SocketBuilder.disposeConnections() {
    _httpClient.connectionPool.evictAll()
}
