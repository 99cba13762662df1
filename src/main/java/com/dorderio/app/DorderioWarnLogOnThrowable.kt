/*
 * Logs a bare throwable as a warning to analytics, giving its summary and full stack trace with
 * the "#FFC300" tag; no crash report is made.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.throwableSummary

object DorderioWarnLogOnThrowable : (Throwable) -> Unit {
  override fun invoke(p1: Throwable) {
    Analytics.logInternal("${p1.throwableSummary} ### ${p1.stackTraceString}", "#FFC300")
  }
}
