/*
 * Dialog callback whose invoke ignores the dialog and does nothing.
 */
package com.dorderio.app

import android.content.DialogInterface

internal object NoOpDialogListenerFacebook : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
