/*
 * Opens the feedback form with a reason taken from the status's error text.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.utilities.showFeedbackForm

internal class ConvertFilesReportAction(private val status: ConversionStatus) : Function1<Activity, Unit> {

    override fun invoke(activity: Activity) {
        activity.showFeedbackForm {
            // A case-sensitive substring match on the error message picks the XFA reason, and
            // anything else becomes the general Android error.
            it.put("reason", if (status.errorMessage.contains("Adobe LiveCycle Forms Designer"))
                "unsupported_xfa_pdf"
            else
                "android_error")
        }
    }
}
