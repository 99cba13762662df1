/*
 * Shows the print-bleed step inside a pull-out picker, reading the PrintOrder from the fragment
 * arguments. The step counter comes from arguments, and the content height is reported to the
 * picker with events whenever it changes. A bleed check is requested for the project's last page
 * on view creation and again after Continue.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getJson
import com.dorderio.core.util.onLayoutReady
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder
import com.dorderio.core.base.formatString
import kotlinx.android.synthetic.main.fragment_pull_out_print_bleed.*
import com.dorderio.core.base.runDelayed

class PullOutPrintBleed : ScreenFragment() {

  override val screen = Screen.PULL_OUT_PRINT_BLEED

  override fun getLayoutRes() = R.layout.fragment_pull_out_print_bleed

  lateinit var order: PrintOrder

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing argument falls back to a default PrintOrder.
    order = arguments?.getJson(ARG_PRINT_ORDER, object : TypeToken<PrintOrder>() {}) ?: PrintOrder()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    // Missing step arguments default to showing step 2 of 3.
    tvStep.text = formatString(R.string.step_d1_of_d2, arguments?.getInt(ARG_PRINT_STEP_CURRENT, 2) ?: 2, arguments?.getInt(ARG_PRINT_STEP_TOTAL, 3) ?: 3)

    rlContent?.onLayoutReady(this) {
      // Report the content height to the pull-out picker whenever it changes
      val height = it.height

      // The event is posted only when the height differs from the last one reported, so repeated
      // layout passes stay quiet.
      if (height != lastLayoutHeight) {
        lastLayoutHeight = height

        Event("cmdSetPullOutPickerHeight", height).postDelayed(0L)
      }
    }

    // The checkbox is seeded only on first creation, so a restored checked state is not
    // overwritten.
    if (savedInstanceState == null) {
      cbMirrorEdges.isChecked = arguments?.getBoolean(ARG_PRINT_MIRROR_EDGES) == true
    }

    cbMirrorEdges.setOnCheckedChangeListener { _, _ -> }

    checkBleed()

    // Hides the picker first, then checks bleed again after 100 ms.
    bContinue.setOnClickListener {
      Event("cmdHidePullOutPicker").postDelayed(0L)
      runDelayed(100L) {
        checkBleed()
      }
    }
  }

  /**
   * The order's project and pageIds must be non-null and pageIds non-empty, or this throws.
   */
  private fun checkBleed() {
    val project = order.project!!
    val lastPageId = project.pageIds!!.last()
    Event("cmdCheckBleed", payload = lastPageId).postDelayed(0L)
  }

  companion object {
    private const val ARG_PRINT_ORDER = "argPrintOrder"
    private const val ARG_PRINT_STEP_CURRENT = "argPrintStepCurrent"
    private const val ARG_PRINT_STEP_TOTAL = "argPrintStepTotal"
    private const val ARG_PRINT_MIRROR_EDGES = "argPrintMirrorEdges"
  }

  /**
   * Starts at 0, so the first non-zero height is always reported.
   */
  var lastLayoutHeight = 0
}
