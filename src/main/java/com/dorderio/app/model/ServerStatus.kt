package com.dorderio.app.model

/**
 * A problem the platform's status page reports (checked after a failed request): why the check was
 * made ([reason], the request's error), when the incident began ([timestamp], which identifies it),
 * the status code and the message to show the user, if the page gives one.
 */
data class ServerStatus(
    val reason: String?,
    val timestamp: Long,
    val status: Int,
    val message: String?
) {
    /** Identifies the incident, so its message is shown once */
    val id: Long get() = timestamp

    val statusCode: Int get() = status
}
