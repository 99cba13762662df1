package com.dorderio.app.utilities

import android.content.DialogInterface

/** Button action that does nothing beyond the dialog's own dismissal. */
object CommonErrorDismissAction : (DialogInterface) -> Unit {
    /**
     * Dismissal is left to the dialog itself; this only fills the required button callback.
     */
    override fun invoke(dialog: DialogInterface) = Unit
}
