/*
 * A dialog click handler that ignores the dialog it receives and returns Unit.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object DismissClickListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
