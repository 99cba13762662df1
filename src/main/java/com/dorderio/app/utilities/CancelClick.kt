/*
 * A dialog button handler whose invoke ignores the dialog and performs no action.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object CancelClick : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
