package com.dorderio.app.fragments.tour

import com.dorderio.core.activity.ToolbarActivity

/**
 * Finishing closes the hosting activity, ending the PDF editing flow.
 */
internal class PdfEditingEntryPointShowStatusClick102(private val activity: ToolbarActivity) : () -> Unit {
  override fun invoke() {
    activity.finish()
  }
}
