/*
 * Dialog callback that ignores the dialog it receives and does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object ThemeChangedIgnored : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
    }
}
