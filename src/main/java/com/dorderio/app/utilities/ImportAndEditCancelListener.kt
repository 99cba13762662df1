/*
 * Cancel-button handler for the import-and-edit dialog; it does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ImportAndEditCancelListener : Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) {
    }
}
