/*
 * Begins the page-by-page print review when a print order exists: it shows a skip button leading
 * to the proof, hides the status row and opens the order's first page. Without an order, it closes
 * printing.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.view.Button

internal object StartPrintReviewAction : (DesignEditorActivity) -> Unit {
  override fun invoke(c: DesignEditorActivity) {
    c.printOrder?.let { order ->
      Analytics.logEvent("Print review", true, true)
      (c.findCachedViewById(ViewIds.bSkip) as Button).visibility = View.VISIBLE
      // Skipping the page-by-page review goes on to the proof step.
      (c.findCachedViewById(ViewIds.bSkip) as Button).setOnClickListener { c.showPrintProof() }
      (c.findCachedViewById(ViewIds.rlEditorActionStatus) as RelativeLayout).visibility = View.GONE
      c.setEditorActionStatus()
      // This throws if the order's project or its pages are null or empty.
      c.moveToPage(order.project!!.pages!!.first())
    } ?: c.closePrinting()
  }
}
