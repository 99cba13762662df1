/*
 * Empty click handler for the sign-in button of ImportAndEditInitButtons.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ImportAndEditNoOpSignIn: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
