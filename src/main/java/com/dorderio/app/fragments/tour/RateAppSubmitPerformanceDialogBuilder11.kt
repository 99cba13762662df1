package com.dorderio.app.fragments.tour

import android.content.DialogInterface

/**
 * The dialog needs a callback, but dismissing it needs no further action.
 */
internal object RateAppSubmitPerformanceDialogBuilder11 : (DialogInterface) -> Unit {
  override fun invoke(it: DialogInterface) {
  }
}
