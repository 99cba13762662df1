/*
 * Puts a prebuilt view into an Anko AlertBuilder as its content and adds an OK button with an
 * empty handler.
 */
package com.dorderio.app.utilities

import android.view.View
import org.jetbrains.anko.AlertBuilder

internal class ConfirmationDialogView(private val dialogView: View) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(p1: AlertBuilder<*>) = with(p1) {
        customView = dialogView
        positiveButton(android.R.string.ok) { }
    }
}
