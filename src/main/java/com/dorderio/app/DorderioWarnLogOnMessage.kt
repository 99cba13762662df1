/*
 * Logs a warning message to analytics only, with the "#FFC300" tag.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics

object DorderioWarnLogOnMessage : (String) -> Unit {
  override fun invoke(p1: String) {
    Analytics.logInternal(p1, "#FFC300")
  }
}
