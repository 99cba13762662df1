/*
 * Empty dialog task: the user stays where they are.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object NotPartOfCompanyDismissListener : Task<DialogInterface> {
    override fun invoke(dialog: DialogInterface) {
        // Stay
    }
}
