/*
 * Logs a message and its throwable through Analytics.logError rather than logInternal, with the
 * stack trace shortened by trimForLog; the crash reporter is not called.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.trimForLog
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioInfoLogOnMessageAndThrowable : (String, Throwable) -> Unit {
  override fun invoke(p1: String, p2: Throwable) {
    Analytics.logError("$p1 ### ${p2.throwableSummary} ### ${p2.stackTraceString.trimForLog()}")
  }
}
