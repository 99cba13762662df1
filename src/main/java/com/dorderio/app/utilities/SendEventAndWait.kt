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
    sendEventSuspending(event, attributes.withoutNulls(), metrics.withoutNulls(), extraEndpointAttributes.withoutNulls())
}

/** The entries with a value (the event is sent without the empty ones). */
private fun Map<String, Any?>?.withoutNulls(): Map<String, Any>? =
    this?.entries?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap()
