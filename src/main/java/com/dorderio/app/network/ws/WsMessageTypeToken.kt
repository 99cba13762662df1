/*
 * Captures the AutomationEnvelope type, imported here as SocketMessage, so Gson can resolve it.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.AutomationEnvelope as SocketMessage
import com.google.gson.reflect.TypeToken

internal class WsMessageTypeToken : TypeToken<SocketMessage>()
