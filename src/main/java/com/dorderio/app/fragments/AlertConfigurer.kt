/*
 * Configures an alert builder by passing its d method the platform OK string and
 * EmptyDialogClickAction.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

import org.jetbrains.anko.AlertBuilder

object AlertConfigurer : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.d(android.R.string.ok, EmptyDialogClickAction)
    }
}
