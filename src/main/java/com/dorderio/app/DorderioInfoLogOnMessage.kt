/*
 * Logs an informational message to analytics only, passing null instead of a tag.
 */
package com.dorderio.app

import com.dorderio.app.utilities.Analytics

object DorderioInfoLogOnMessage : (String) -> Unit {
  override fun invoke(p1: String) {
    Analytics.logInternal(p1, null)
  }
}
