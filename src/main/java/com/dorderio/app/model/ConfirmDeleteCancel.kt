/*
 * Stateless click handler for the cancel button that does nothing.
 */
package com.dorderio.app.model

import android.content.DialogInterface

internal object ConfirmDeleteCancel: (DialogInterface)->Unit {
    override fun invoke(dialog: DialogInterface) { }
}
