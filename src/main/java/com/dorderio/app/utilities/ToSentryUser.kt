package com.dorderio.app.utilities

import io.sentry.protocol.o_2

/**
 * Wraps a feedback string in a Sentry protocol object so it can be passed as a function.
 */
object ToSentryUser : (String) -> o_2 {
    override fun invoke(feedback: String) = o_2(feedback)
}
