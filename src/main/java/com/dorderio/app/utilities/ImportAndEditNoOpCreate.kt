/*
 * Empty click handler for the create-account button of ImportAndEditInitButtons.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ImportAndEditNoOpCreate: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
