/*
 * Dialog button callback that opens the feedback form in feature-request mode on the activity held
 * by the given ExportOptions.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm

internal class ExportOptionsConfirmFeatureRequest(private val exportOptions: ExportOptions) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // With the safe call, a press does nothing once activity is null.
        exportOptions.activity?.showFeedbackForm(Support.FEATURE_REQUEST)
    }
}
