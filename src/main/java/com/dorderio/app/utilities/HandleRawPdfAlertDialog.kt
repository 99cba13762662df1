/*
 * Fills in an Anko alert's buttons: an OK button with an empty handler, and a neutral button that
 * contacts support.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class HandleRawPdfAlertDialog(private val activity: ToolbarActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(android.R.string.ok) {}
        // The label formats contact_s with SupportContact.address(); pressing it runs
        // OpenSupportEmailForResultAction on the stored activity.
        alert.neutralButton(
            getString(R.string.contact_s, SupportContact.address()),
            OpenSupportEmailForResultAction(activity)
        )
    }
}
