/*
 * Fills in the saving-issue alert. Save is always added and retries saving, and Exit is added only
 * when the design is stored locally. Help is added only when the network was always available and
 * never slow, and the one-time block below does not apply. When the network was unavailable or
 * slow, a warning with the network status is reported instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AlertBuilder

internal class SavingIssueAlertAction(
    private val informDesignStoredLocally: Boolean,
    private val networkAlwaysAvailable: Boolean,
    private val networkEverSlow: Boolean,
    private val networkStatus: String,
    private val activity: DesignEditorActivity,
    private val error: String
) : Lambda<Unit>(1), (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        with(builder) {
            positiveButton(R.string.save, SaveAfterPopupAction(activity, error))

            if (informDesignStoredLocally)
                negativeButton(R.string.exit, ExitEditorAction(activity))

            if (networkAlwaysAvailable && !networkEverSlow) {
                with(activity) {
                    // When history is not loading and a version exists (above -1), Help is
                    // withheld this once and isHistoryLoading is set, so the next failure on this
                    // path shows Help.
                    if (!isHistoryLoading && currentHistoryVersion > -1) {
                        isHistoryLoading = true
                        Logger2.logInfo("User blocked from contacting us with saving_issue until saving fails again")
                    } else
                        neutralPressed(R.string.help, HelpSavingIssueAction(activity, error))
                }
            } else {
                Logger2.reportWarning(Exception(buildString {
                    append("User blocked from contacting us with saving_issue, network status ")
                    append(networkStatus)

                    // The earlier status is appended only when it differs from
                    // activity.currentText.
                    if (networkStatus != activity.currentText)
                        append(" changed from ${activity.currentText}")
                }))

                with(activity) {
                    if (!isHistoryLoading && currentHistoryVersion > -1) {
                        isHistoryLoading = true
                        Logger2.logInfo("User blocked from contacting us with saving_issue until saving fails with non-network related error")
                    }
                }
            }
        }
    }
}
