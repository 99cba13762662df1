/*
 * Dialog callback that ignores its dialog and does nothing.
 */
package com.dorderio.app

import android.content.DialogInterface

object NoOpDialogAction : (DialogInterface) -> Unit {
        override fun invoke(p1: DialogInterface) {}
}
