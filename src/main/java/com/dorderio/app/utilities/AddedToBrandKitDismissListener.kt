/*
 * Dialog task whose invoke does nothing, so the button adds no action.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object AddedToBrandKitDismissListener : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }
}
