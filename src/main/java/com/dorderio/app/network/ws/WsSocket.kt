package com.dorderio.app.network.ws

import com.dorderio.core.util.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Receives the text messages of a [WsSocket]. */
interface MessageListener {
    fun onMessage(data: String)
}

/**
 * Runs when the socket opens: the open callback first, then the subscription to the pending
 * designs' channels.
 */
class SocketOpenListener(private val scope: CoroutineScope, private val onOpen: (suspend () -> Unit)?) : () -> Unit {
    override fun invoke() {
        scope.launch { onSocketOpen(onOpen) }
    }
}

/**
 * A web socket to [requestBuilder]'s address on [client]. [handlers] are called by event name
 * ("open", "close", "error"); text messages go to [messageListener]. Nothing connects before
 * [open].
 */
class WsSocket(private val client: OkHttpClient, private val requestBuilder: Request.Builder) {

    var webSocket: WebSocket? = null

    /** Set when the socket was closed on purpose, so a failure afterwards is not reported. */
    var closed = false

    @Volatile
    var state: SocketState = SocketState.CLOSED
        private set

    val handlers: MutableMap<String, () -> Unit> = java.util.concurrent.ConcurrentHashMap()

    var messageListener: MessageListener? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            state = SocketState.OPEN
            handlers["open"]?.invoke()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            messageListener?.onMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            state = SocketState.CLOSING
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            state = SocketState.CLOSED
            handlers["close"]?.invoke()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            state = if (closed) SocketState.CLOSED else SocketState.CONNECT_ERROR
            if (!closed) {
                Logger2.warn("Web socket failed: ${t.message}")
                handlers["error"]?.invoke()
            }
        }
    }

    fun open() {
        closed = false
        state = SocketState.OPENING
        webSocket = client.newWebSocket(requestBuilder.build(), listener)
    }

    /** Sends a subscribe message (JSON text); false when the socket is not connected. */
    fun subscribe(message: String): Boolean = webSocket?.send(message) ?: false
}
