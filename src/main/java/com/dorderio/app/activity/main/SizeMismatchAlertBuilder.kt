/*
 * Adds the buttons of the size-mismatch alert: a no-op OK, plus either auto-fix or contact support
 * in the neutral slot.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

class SizeMismatchAlertBuilder(
    private val canAutoFix: Boolean,
    private val autofixing: Ref.BooleanRef,
    private val activity: OrderPrintActivity,
    private val unsupportedSelectedPages: List<Int>
) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        alertBuilder.positiveButton(android.R.string.ok, SizeOkNoOpCallback)

        // canAutoFix comes from the resolver and is true only outside the company flow, matching
        // whether the message mentions auto-fix.
        if (canAutoFix)
            alertBuilder.neutralPressed(R.string.auto_fix, SizeAutoFixCallback(autofixing, activity, unsupportedSelectedPages))
        else
            alertBuilder.neutralButton(R.string.contact_s.getString(AppInfo.supportEmail), SizeContactSupportCallback(activity))
    }
}
