/*
 * Logs a bare throwable at info level: its summary and trimmed stack trace go to
 * Analytics.logError, and nothing goes to the crash reporter.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.trimForLog
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioInfoLogOnThrowable : (Throwable) -> Unit {
  override fun invoke(p1: Throwable) {
    Analytics.logError("${p1.throwableSummary} ### ${p1.stackTraceString.trimForLog()}")
  }
}
