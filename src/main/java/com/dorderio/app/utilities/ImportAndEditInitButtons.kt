/*
 * Fills an alert with create-account and sign-in buttons whose handlers are empty, so pressing
 * either runs no code of its own.
 */
package com.dorderio.app.utilities

import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal object ImportAndEditInitButtons: (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.create_account, ImportAndEditNoOpCreate)
        alert.neutralButton(R.string.sign_in, ImportAndEditNoOpSignIn)
    }
}
