/*
 * Dialog callback that accepts the dialog and does nothing with it.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object CancelClick : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) { }
}
