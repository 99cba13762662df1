/*
 * Adds a positive button with the platform's OK label to any Anko alert builder; its click handler
 * does nothing.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder

object AlertCompatConfigurer : (AlertBuilder<*>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<*>) {
        alertCompat.positiveButton(android.R.string.ok, DismissClickListener)
    }
}
