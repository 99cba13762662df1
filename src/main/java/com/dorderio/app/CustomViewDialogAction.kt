/*
 * Alert builder init that installs the given view as the dialog's custom view, then makes two
 * further builder calls.
 */
package com.dorderio.app

import android.view.View
import org.jetbrains.anko.AlertBuilder

class CustomViewDialogAction(private val dialogView: View) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.customView = dialogView
        alert.j()
        alert.d(android.R.string.ok, OkDialogAction)
    }
}
