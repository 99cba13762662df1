/*
 * Handles the result of the external ping in the submit retry chain. When the ping succeeds, it
 * starts an internal ping and passes the same reason, params and placeholders to
 * SubmitRetryResultListener.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Placeholder
import com.dorderio.app.utilities.pingInternalWithCallback
import com.dorderio.core.base.getActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.json.JSONObject

class SubmitConnectionResultListener(private val activity: TemplateAutomationActivity, private val reason: String, private val joParams: JSONObject?, private val placeholdersWithDeferredLicensing: Set<Placeholder>) :
    ((Boolean) -> Unit) {
    override fun invoke(p1: Boolean) {
        if (p1) {
            activity.getActivity()?.pingInternalWithCallback(SubmitRetryResultListener(activity, reason, joParams, placeholdersWithDeferredLicensing))
        } else {
            // The chain ends here, so the progress shown by SubmitRetryDialogListener is hidden
            // before the toast.
            activity.setProgressVisibility(View.GONE)
            activity.showToastRes(R.string.please_check_your_connection)
        }
    }
}
