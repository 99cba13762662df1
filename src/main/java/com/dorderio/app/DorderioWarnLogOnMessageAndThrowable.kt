/*
 * Logs a warning and its throwable to analytics as the message, the summary and the untrimmed
 * stack trace, joined by " ### ", with the "#FFC300" tag.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioWarnLogOnMessageAndThrowable : (String, Throwable) -> Unit {
  override fun invoke(p1: String, p2: Throwable) {
    Analytics.logInternal("$p1 ### ${p2.throwableSummary} ### ${p2.stackTraceString}", "#FFC300")
  }
}
