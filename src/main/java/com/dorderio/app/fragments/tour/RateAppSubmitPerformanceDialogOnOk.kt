/*
 * Empty dialog callback that RateAppSubmitPerformanceDialogOkButton passes as the OK handler.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface

internal object RateAppSubmitPerformanceDialogOnOk : (DialogInterface) -> Unit {
  override fun invoke(it: DialogInterface) {
  }
}
