/*
 * Sends the given text as a JSON body to the AI autocomplete endpoint through the shared
 * repository. A server flag picks which of two base addresses is used, and the raw reply is parsed
 * into an AI text response.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.model.ai.AiTextRequest
import com.dorderio.app.network.model.ai.AiTextResponse
import com.dorderio.core.util.toJsonRequestBody as toMediaType
import com.google.gson.reflect.TypeToken
import java.io.IOException

suspend fun AiRepository.sendAiRequest(request: String): AiTextResponse {
    val endpoint = "v2/ai/autocomplete-editor"

    val r = Dorderio.repository.request(
        endpoint,
        gson.toJson(AiTextRequest(request)).toMediaType(),
        if (ServerConfig.usePrimaryServer) "https://ai-backend.primary.example/" else "https://ai-backend.secondary.example/",
        isAiRequest = true
    )

    // A reply that parses is returned even when the connection failed, flagged as a connection
    // issue. An empty or unparseable body raises an IOException carrying the endpoint, status code
    // and body.
    return gson.fromJson<AiTextResponse>(
        r.body?.toString(),
        object : TypeToken<AiTextResponse>() {}.type
    )?.apply { if (r.connectionFailed) isConnectionIssue = true }
        ?: throw IOException("$endpoint ${r.code} ${r.body}")
}
