/*
 * Wraps a no-argument callback as a dialog button handler; the dialog passed in is ignored.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class ContactButtonClick(private val onContactClick: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        onContactClick()
    }
}
