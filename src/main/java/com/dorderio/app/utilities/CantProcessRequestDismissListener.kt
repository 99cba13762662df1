/*
 * Empty dialog task: pressing its button triggers no extra work.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object CantProcessRequestDismissListener : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }
}
