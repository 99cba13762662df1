package com.dorderio.app.utilities

import android.content.DialogInterface

/**
 * Positive-button handler that does no work, so OK only closes the dialog.
 */
object FontRightsOk : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        // Nothing to do, the dialog just closes
    }

}
