/*
 * Gives an alert one positive button, labelled with the platform's OK string, whose click goes to
 * DoNotShowAgainOkClick.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.view.View
import org.jetbrains.anko.AlertBuilder

internal object DoNotShowAgainDialogSetup : Function2<AlertBuilder<DialogInterface>, View, Unit> {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>, v: View) {
        alertBuilder.positiveButton(android.R.string.ok, DoNotShowAgainOkClick)
    }
}
