/*
 * Handler for cancelling the page-delete dialog; it does nothing.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

internal object PageOrderOnPageDeleteCancel : Function1<DialogInterface, Unit> {
    override fun invoke(d: DialogInterface) {}
}
