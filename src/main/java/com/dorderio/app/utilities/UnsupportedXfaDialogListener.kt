/*
 * When invoked for a dialog, opens the activity's feedback form with the reason
 * unsupported_xfa_pdf put into its body.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.activity.ToolbarActivity

internal class UnsupportedXfaDialogListener(private val activity: ToolbarActivity) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        activity.showFeedbackForm(feedbackBody = {
            it.put("reason", "unsupported_xfa_pdf")
        })
    }
}
