/*
 * Adds the buttons of the alert for pages sized in px, choosing them by whether the app is in the
 * company flow.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

class PxPagesAlertBuilder(
    private val activity: OrderPrintActivity,
    private val autofixing: Ref.BooleanRef,
    private val unsupportedSelectedPages: List<Int>
) : Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(alertBuilder: AlertBuilder<DialogInterface>) {
        Logger2.log("Some selected pages are unsupported for printing because they are in px")

        // The company flow gets OK plus a contact button naming the support address; no auto-fix
        // is offered there, matching the message text.
        if (isInCompanyFlow()) {
            alertBuilder.positiveButton(android.R.string.ok, OkNoOpCallback)
            alertBuilder.neutralButton(R.string.contact_s.getString(AppInfo.supportEmail), ContactSupportCallback(activity))
        } else {
            // Auto-fix sets the shared flag before fixing; cancel does nothing, so the dismiss
            // listener alone decides whether the screen closes.
            alertBuilder.positiveButton(R.string.auto_fix, AutoFixCallback(autofixing, activity, unsupportedSelectedPages))
            alertBuilder.negativeButton(android.R.string.cancel, CancelNoOpCallback)
        }
        }
}
