/*
 * Dialog callback that ignores the dialog it receives and does nothing.
 */
package com.dorderio.app

import android.content.DialogInterface

internal object NoOpDialogListenerGoogle : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
