/*
 * Hosts the format-ordering screen. When isInCompanyFlow and isWattpadFlavor are both false, it
 * inflates activity_format_order with a collapsible bottom sheet and passes its input views and
 * the shared repositories to the FormatOrderView contract. onCreate checks off the main thread
 * that formats and size limits exist, and finishes if either is empty. Sheet state is restored in
 * onCreateFromBundle and written back in onSaveInstanceState.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isWattpadFlavor
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getDimensionPixelSize
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.presentations.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButtonToggleGroup
import com.dorderio.core.util.withArgs
import kotlinx.android.synthetic.main.activity_format_order.*
import kotlinx.coroutines.withContext

class FormatOrderActivity : ContainerActivity(), FormatOrderView {

  /**
   * If either flag is set, the parent layout is used, so the synthetic view fields below may be
   * null; hasNameField reports whether etName was found.
   */
  override val layoutRes get() =
    if (isInCompanyFlow() || isWattpadFlavor)
      super.layoutRes
    else
      R.layout.activity_format_order

  override val nameField: EditText? get() = etName
  override val createButton: View? get() = bCreate
  override val widthField: EditText? get() = etWidth
  override val heightField: EditText? get() = etHeight
  override val standardSizeField: EditText? get() = etStandardSize
  override val unitToggle: MaterialButtonToggleGroup? get() = rgUnit

  override val hasNameField: Boolean get() = nameField != null

  override fun onCreateFromBundle(savedInstanceState: Bundle?) {
    // Uses the same condition as layoutRes, so sheet setup and restore run only when
    // activity_format_order was inflated.
    if (!isInCompanyFlow() && !isWattpadFlavor) {
      val behavior = BottomSheetBehavior.from(bottomSheet).apply {
        peekHeight = getDimensionPixelSize(R.dimen.custom_size_box_peek)
        state = BottomSheetBehavior.STATE_COLLAPSED
        addBottomSheetCallback(BottomSheetStateListener())
      }

      // A collapsed sheet expands; any other state, including dragging or settling, collapses it.
      bottomSheetPeek.setOnClickListener {
        behavior.run {
          if (state == BottomSheetBehavior.STATE_COLLAPSED)
            this@run.state = BottomSheetBehavior.STATE_EXPANDED
          else
            this@run.state = BottomSheetBehavior.STATE_COLLAPSED
        }
      }

      restore(savedInstanceState)
    }
  }

  override fun getActivity(): ComponentActivity = this

  override fun onBackPressed() {
    // With no bottomSheet view the let yields null, the comparison fails, and back falls through
    // to super.
    if (bottomSheet?.let { BottomSheetBehavior.from(it).state } == BottomSheetBehavior.STATE_EXPANDED)
      BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_COLLAPSED
    else
      super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTitle(R.string.my_formats)

    // The emptiness check runs on defaultDispatcher, then finish or showFragment continue on main.
    lifecycleScope.launchOnMain {
      // Nothing to order without any formats or sizes
      if (withContext(defaultDispatcher) { Dorderio.formatsRepository.formats.isEmpty() || Dorderio.sizeRepository.sizeLimits.isEmpty() }) {
        finish()
        return@launchOnMain
      }

      // On recreation the existing fragment is restored, so a new one is added only on first
      // launch; argCreateFlow is forwarded from the intent, defaulting to false.
      if (savedInstanceState == null) {
        val fragment = Screen.FORMAT_ORDER.create()
        fragment.withArgs("argCreateFlow" to intent.getBooleanExtra("argCreateFlow", false))
        showFragment(fragment)
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    save(outState)
  }

  override fun getFormatsRepository(): FormatsRepository = Dorderio.formatsRepository

  override fun getSizeRepository(): SizeRepository = Dorderio.sizeRepository

  override fun getFragment(): Fragment? = null

  inner class BottomSheetStateListener : BottomSheetBehavior.BottomSheetCallback() {
    override fun onSlide(bottomSheet: View, slideOffset: Float) {}

    /**
     * Only settled collapsed or expanded states hide the keyboard; dragging and settling are
     * ignored.
     */
    override fun onStateChanged(bottomSheet: View, newState: Int) {
      if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_EXPANDED) {
        hideKeyboard()
      }
    }
  }
}
