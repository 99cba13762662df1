/*
 * Continues an export without resizing by setting the shared override flag, clicking the send
 * button, then closing the bottom sheet.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.widget.TextView
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class ExportContinueAction(val overrideSize: Ref.BooleanRef, val bSendTo: TextView, val bottomSheetDialog: BottomSheetDialog) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        // Set before callOnClick, so the send-button handler already sees the override when it
        // runs.
        overrideSize.element = true
        bSendTo.callOnClick()
        bottomSheetDialog.dismissSafely()
    }
}
