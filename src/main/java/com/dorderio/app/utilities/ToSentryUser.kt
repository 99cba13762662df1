/*
 * Turns a string into a Sentry ID by passing it straight to the SentryId constructor.
 */
package com.dorderio.app.utilities

import io.sentry.protocol.SentryId

object ToSentryUser : (String) -> SentryId {
    override fun invoke(feedback: String) = SentryId(feedback)
}
