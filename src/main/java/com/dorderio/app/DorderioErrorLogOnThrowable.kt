/*
 * Reports a bare throwable as an error: the crash reporter records it unchanged, then analytics
 * logs its summary and full stack trace with the "#AA0000" tag.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CrashReporter
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioErrorLogOnThrowable : (Throwable) -> Unit {
  override fun invoke(p1: Throwable) {
    CrashReporter.recordException(p1)
    Analytics.logInternal("${p1.throwableSummary} ### ${p1.stackTraceString}", "#AA0000")
  }
}
