/*
 * Pads the print title's start edge by the page navigation's laid-out width, keeping its top and
 * bottom padding and clearing its end padding.
 */
package com.dorderio.app.activity.main

import android.widget.RelativeLayout

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.core.view.TextView

internal class InsetPrintTitleByNavigation(private val c: DesignEditorActivity): (RelativeLayout) -> Unit {
  override fun invoke(it: RelativeLayout) {
    with (c.findCachedViewById(ViewIds.tvEditorActionTitle) as TextView) {
      setPaddingRelative(it.width, paddingTop, 0, paddingBottom)
    }
  }
}
