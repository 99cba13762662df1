/*
 * Closes the given toolbar activity when invoked as a no-argument callback.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

internal class PdfEditingEntryPointFinishActivity(private val activity: ToolbarActivity) : () -> Unit {
  override fun invoke() {
    activity.finish()
  }
}
