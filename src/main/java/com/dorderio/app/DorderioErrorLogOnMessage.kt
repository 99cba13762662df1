/*
 * Sends an error message to three sinks in turn: the crash reporter's log, Sentry as a captured
 * message, and analytics with the "#AA0000" tag.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.app.utilities.getSentryIds
import io.sentry.Sentry

object DorderioErrorLogOnMessage : (String) -> Unit {
  override fun invoke(p1: String) {
    CrashReporter.log(p1)
    // The id that Sentry returns for this message is kept, as a string, in the collection from
    // getSentryIds().
    getSentryIds().add(Sentry.captureMessage(p1).toString())
    Analytics.logInternal(p1, "#AA0000")
  }
}
