/*
 * Click handler that runs nothing, for dialog buttons that need no action.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ImportPdfNoOpAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
