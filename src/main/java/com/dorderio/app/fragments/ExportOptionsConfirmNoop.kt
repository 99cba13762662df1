/*
 * Dialog button callback with an empty body that ignores its dialog.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

internal object ExportOptionsConfirmNoop : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
