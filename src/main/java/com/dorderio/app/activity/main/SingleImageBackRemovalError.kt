/*
 * Reports any thrown error to the activity under the editor_error key.
 */
package com.dorderio.app.activity.main

internal class SingleImageBackRemovalError(private val c: DesignEditorActivity): (Throwable) -> Unit {
  override fun invoke(e: Throwable) {
    c.reportError("editor_error", e, null)
  }
}
