/*
 * Last step of the submit retry chain, handling the internal ping result. On success it resubmits
 * only while the activity is resumed. On failure, or when the activity is not resumed, it hides
 * progress, and on failure it also offers a contact dialog with the original reason.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Placeholder
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.toText
import com.dorderio.presentations.R
import org.json.JSONObject

class SubmitRetryResultListener(private val activity: TemplateAutomationActivity, private val reason: String, private val joParams: JSONObject?, private val placeholdersWithDeferredLicensing: Set<Placeholder>) :
    ((Boolean) -> Unit) {
    override fun invoke(p1: Boolean) {
        // Set on every outcome, before branching.
        activity.hasShownConnectionError = true

        if (p1) {
            if (activity.isResumed && joParams != null)
                activity.submit(placeholdersWithDeferredLicensing, joParams)
            else if (activity.isResumed)
                // Without saved params, submission restarts from the image-resize step instead.
                activity.submitWhenAllImagesResized()
            else
                activity.setProgressVisibility(View.GONE)
        } else {
            activity.setProgressVisibility(View.GONE)
            activity.getActivity()?.showSuggestContactDialog(reason, R.string.please_check_your_connection.toText())
        }
    }
}
