/*
 * A dialog click callback that does nothing, whatever dialog it receives.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

object EmptyDialogClickAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
