package com.dorderio.app.utilities

/**
 * Suspends until sendEventSuspending returns.
 */
suspend fun sendEventAndWait(
    event: String,
    attributes: Map<String, Any?>?,
    metrics: Map<String, Any?>?,
    extraEndpointAttributes: Map<String, Any?>?
) {
    sendEventSuspending(event, attributes, metrics, extraEndpointAttributes)
}
