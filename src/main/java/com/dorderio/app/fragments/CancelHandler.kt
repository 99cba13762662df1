/*
 * Dialog button callback whose invocation does nothing, for buttons that need a handler but no
 * action.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

object CancelHandler : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) { }
}
