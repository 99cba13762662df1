/*
 * Empty OK-button handler, used by the open-elsewhere dialog from Android Q on.
 */
package com.dorderio.app

import android.content.DialogInterface

object OpenElsewhereOkListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
