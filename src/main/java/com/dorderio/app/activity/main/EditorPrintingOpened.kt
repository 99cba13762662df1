/*
 * Handles the editor's reply when print opens. It first checks that the requested print pages
 * still match the print order. It then sets bleed and slug margins on the activity, and either
 * starts the page review or saves for proof checking. If the pages do not match, or the project or
 * print order is missing, it logs any inconsistency and shows an error snackbar that can offer a
 * retry save.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Margins
import com.dorderio.core.base.animateIn
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.view.TextView
import com.dorderio.presentations.R

import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

internal class EditorPrintingOpened(private val c: DesignEditorActivity, private val printOrderPages: List<Long>?, private val printPages: IntArray): (JSONObject?, JSONArray?, String?) -> Unit {
  override fun invoke(bleed: JSONObject?, _undoRedo: JSONArray?, captureSpecs: String?) {
    Logger.v("editor.printing.opened: $bleed")

    c.project?.let { project ->
      if (printOrderPages != null && printPages.asSequence().mapIndexed(PrintPageIndexPairing).all { (index, page) -> printOrderPages.getOrNull(index) == project.pages[page].id })  {
        c.printMirrorEdges = false
        // With no bleed object, every side gets 0.4 cm. When present is true, each side is read
        // with 0.4 and cm as defaults. When present is false, edges are mirrored and there is no
        // bleed.
        c.printBleed = bleed?.optJSONObject("bleed").let {
          if (it == null)
            Margins(0.4, 0.4, 0.4, 0.4, "cm")
          else if (it.optBoolean("present"))
            Margins(it.optDouble("left", 0.4), it.optDouble("top", 0.4), it.optDouble("right", 0.4), it.optDouble("bottom", 0.4), it.optString("units", "cm"))
          else {
            c.printMirrorEdges = true
            null
          }
        }

        // The slug uses its own fields only when bleed is present; otherwise it falls back to
        // printBleed, so it is either the 0.4 cm default or null alongside mirrored edges.
        c.printSlug = bleed?.optJSONObject("bleed")?.let {
          if (it.optBoolean("present"))
            Margins(it.optDouble("slugLeft", 0.4), it.optDouble("slugTop", 0.4), it.optDouble("slugRight", 0.4), it.optDouble("slugBottom", 0.4), it.optString("units", "cm"))
          else
            null
        } ?: c.printBleed

        if (c.printReview) {
          c.printReviewFlow.update { true }

          (c.findCachedViewById(ViewIds.tvEditorActionTitle) as TextView).setText(R.string.double_check)
          (c.findCachedViewById(ViewIds.rlPageNavigation) as RelativeLayout).visibility =
              if (c.project.let { it != null && it.printablePageCount > 1 }) View.VISIBLE else View.GONE
          // The navigation width only has a real value after layout, so the title inset waits for
          // it.
          if ((c.findCachedViewById(ViewIds.rlPageNavigation) as RelativeLayout).visibility == View.VISIBLE) {
            (c.findCachedViewById(ViewIds.rlPageNavigation) as RelativeLayout).onLaidOut(InsetPrintTitleByNavigation(c))
          }

          (c.findCachedViewById(ViewIds.rlEditorActionHeader) as LinearLayout).animateIn(300)
          (c.findCachedViewById(ViewIds.llEditorActionPerPage) as LinearLayout).animateIn(300)
          c.showEditorControls(false)
          c.doWhenRunning { StartPrintReviewAction(c) }
        } else
          c.performSaveAction(DesignEditorActivity.ActionOnSave.CHECK_PROOF, false)

        return
      }
    }

    // This is logged only when both exist; the snackbar below shows in every failure case.
    if (c.project != null && printOrderPages != null) {
      Logger.e(Exception("Print page inconsistency: Requested " + printPages.joinToString(transform = PrintPageIndexWithId(c)) + ", but ordering " + printOrderPages.joinToString()))
    }

    val isOrderPrintAvailable = c.isOrderPrintAvailable
    c.showSnackbarText(getTextResource(R.string.terrible_failure) + '\n' + getTextResource(if (isOrderPrintAvailable) R.string.tap_to_try_again else R.string.please_try_again_soon), tint = getColorRes(R.color.error, c), actionLbl = if (isOrderPrintAvailable) getTextResource(R.string.retry) else null, action = PrintFlowRetrySave(c))
  }
}
