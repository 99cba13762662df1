/*
 * Fills in the buttons of the alert shown after a PDF report. Rate opens app rating and Share
 * shows the invite message.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.rateApp
import com.dorderio.app.utilities.showInviteMessage
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.setBooleanPref
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ReportPdfAlertCallback(
    private val activity: DesignEditorActivity
) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alert: AlertBuilder<DialogInterface>) = with(alert) {
        positiveButton(R.string.rate) {
            // Both buttons store a rated flag under a key suffixed with the project id. With no
            // project id the flag is skipped, but the rating or invite still happens.
            activity.projectId?.let { projectId ->
                setBooleanPref(userPreferences, "prefsKeyProjectWasRated_$projectId", true)
            }
            rateApp(activity)
        }

        negativeButton(R.string.share) {
            activity.projectId?.let { projectId ->
                setBooleanPref(userPreferences, "prefsKeyProjectWasRated_$projectId", true)
            }
            showInviteMessage(activity, App.THIS)
        }
    }
}
