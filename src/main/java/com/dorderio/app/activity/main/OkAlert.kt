/*
 * Gives an alert a single OK button with no extra action.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder

object OkAlert : (AlertBuilder<*>) -> Unit {

    override fun invoke(ab: AlertBuilder<*>) {
        ab.positiveButton(android.R.string.ok) {}
    }
}
