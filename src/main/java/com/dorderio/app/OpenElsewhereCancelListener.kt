/*
 * Empty cancel-button handler; pressing the button alone closes the dialog.
 */
package com.dorderio.app

import android.content.DialogInterface

object OpenElsewhereCancelListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
