/*
 * Dialog handler for dismissing export options, which does nothing when invoked.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object ExportDismissNoOp : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {}
}
