/*
 * Builder callback that calls d on the builder with the platform OK string and the empty OK
 * handler.
 */
package com.dorderio.app.fragments.tour

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

internal object RateAppSubmitPerformanceDialogOkButton : (AlertBuilder<AlertDialog>) -> Unit {
  override fun invoke(it: AlertBuilder<AlertDialog>) {
    it.d(android.R.string.ok, RateAppSubmitPerformanceDialogOnOk)
  }
}
