/*
 * OK-button callback for the deletion error alert; it takes no action itself.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object ExecuteDeleteErrorOk : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
