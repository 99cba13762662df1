/*
 * Auto-fix button handler for the size-mismatch alert, built by SizeMismatchAlertBuilder.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class SizeAutoFixCallback(
    private val autofixing: Ref.BooleanRef,
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialogInterface: DialogInterface) {
        // Setting the flag first keeps autofixDismissed from finishing the activity when the
        // dialog closes.
        autofixing.element = true
        activity.autoFixForPrint(unsupportedSelectedPages)
    }
}
