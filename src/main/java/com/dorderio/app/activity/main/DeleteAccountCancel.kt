/*
 * Cancel-button callback for the delete-account alert; pressing it does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda

internal object DeleteAccountCancel : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
