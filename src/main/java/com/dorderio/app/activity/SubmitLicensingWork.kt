/*
 * Handles a failed automation submit. If the user must go online first, it only hides progress;
 * otherwise it passes the response and parameters to onSubmitFail.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.userNeedsToGoOnline
import org.json.JSONObject

class SubmitLicensingWork(
    private val activity: TemplateAutomationActivity,
    private val result: ApiResponse<JSONObject>,
    private val joParams: JSONObject,
    private val placeholdersWithDeferredLicensing: Set<Placeholder>,
) {
    suspend operator fun invoke() {
        if (userNeedsToGoOnline(activity))
            activity.setProgressVisibility(View.GONE)
        else
            activity.onSubmitFail(result, joParams, placeholdersWithDeferredLicensing, joParams)
    }
}
