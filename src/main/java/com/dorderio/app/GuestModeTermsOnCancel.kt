/*
 * Cancel click handler that ignores the dialog and does nothing extra.
 */
package com.dorderio.app

import android.content.DialogInterface

internal object GuestModeTermsOnCancel : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) = Unit
}
