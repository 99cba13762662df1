/*
 * Gives an alert a single positive button labelled with the platform OK string, handled by
 * CheckHasFormatsOk.
 */
package com.dorderio.app.fragments.create

import android.R
import org.jetbrains.anko.AlertBuilder

internal object CheckHasFormatsAlert : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.ok, onClicked = CheckHasFormatsOk)
    }
}
