/*
 * Dialog click handler for cancelling export, which does nothing when invoked.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object ExportCancelNoOp : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {}
}
