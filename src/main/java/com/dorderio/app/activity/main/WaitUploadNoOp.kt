package com.dorderio.app.activity.main

import android.content.DialogInterface

/**
 * "Wait" button handler. It does nothing, so the uploads keep running.
 */
internal object WaitUploadNoOp : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {}
}
