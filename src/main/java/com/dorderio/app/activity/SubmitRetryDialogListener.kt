/*
 * Starts the submit retry chain when the dialog fires. It shows progress, then runs the external
 * ping, whose result goes to SubmitConnectionResultListener with the same reason, params and
 * placeholders.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.model.Placeholder
import com.dorderio.app.utilities.pingExternal
import com.dorderio.core.base.getActivity
import org.json.JSONObject

class SubmitRetryDialogListener(private val activity: TemplateAutomationActivity, private val reason: String, private val joParams: JSONObject?, private val placeholdersWithDeferredLicensing: Set<Placeholder>) :
    ((DialogInterface) -> Unit) {
    override fun invoke(p1: DialogInterface) {
        // Shown first so progress stays visible across both pings until a later listener hides it.
        activity.setProgressVisibility(View.VISIBLE)
        activity.getActivity()?.pingExternal(SubmitConnectionResultListener(activity, reason, joParams, placeholdersWithDeferredLicensing))
    }
}
