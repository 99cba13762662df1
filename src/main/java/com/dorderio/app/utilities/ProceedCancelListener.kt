/*
 * Cancel-button handler for the proceed dialog; it does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ProceedCancelListener : Function1<DialogInterface, Unit> {
    override fun invoke(p1: DialogInterface) {
    }
}
