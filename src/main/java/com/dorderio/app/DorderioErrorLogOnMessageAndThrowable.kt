/*
 * Reports an error message together with its cause: the crash reporter gets one exception, and
 * analytics gets the message, the summary and the stack trace, joined by " ### ".
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioErrorLogOnMessageAndThrowable : (String, Throwable) -> Unit {
  override fun invoke(p1: String, p2: Throwable) {
    // Wrapping the two in one Exception keeps p1 as its message and p2 as its cause, so the crash
    // reporter sees both.
    CrashReporter.recordException(Exception(p1, p2))
    Analytics.logInternal("$p1 ### ${p2.throwableSummary} ### ${p2.stackTraceString}", "#AA0000")
  }
}
