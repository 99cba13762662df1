/*
 * Fills an Anko alert builder with the given view as the dialog body and an OK button whose click
 * handler is empty.
 */
package com.dorderio.app.activity.main

import android.view.View
import org.jetbrains.anko.AlertBuilder

private class CustomViewOkAlert(
    private val dialogView: View
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.customView = dialogView

        alertCompat.positiveButton(android.R.string.ok) {
        }
    }
}
