/*
 * Maps a chosen support menu index to an activity action: 0 opens the tutorial, 1 a feature
 * request, 2 a PDF report or the help center, and 3 the help center. Any other index does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showHelpCenter
import com.dorderio.app.utilities.showRequestFeatureDialog

internal class SupportOption(private val activity: DesignEditorActivity) : (Int) -> Unit {
    override fun invoke(option: Int) {
        when (option) {
            0 ->
                activity.showTutorial()
            // Company flow uses the feedback form with FEATURE_REQUEST; other users get the
            // request-feature dialog.
            1 ->
                if (isInCompanyFlow)
                    activity.showFeedbackForm(Support.FEATURE_REQUEST)
                else
                    activity.showRequestFeatureDialog()
            2 -> {
                val project = activity.project

                // With no project or a non-PDF project, option 2 falls back to the help center.
                if (project != null && project.isPdf())
                    activity.showReportPdfDialog()
                else
                    activity.showHelpCenter()
            }
            3 ->
                activity.showHelpCenter()
        }
    }
}
