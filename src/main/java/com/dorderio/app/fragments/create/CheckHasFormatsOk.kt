/*
 * Empty click handler used as the OK action in CheckHasFormatsAlert; pressing the button runs no
 * code here.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface

internal object CheckHasFormatsOk : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
