/*
 * Handles an ApiException from a submission by first updating roles on the caller's coroutine
 * context, then switching to the main dispatcher for the UI work. If hasBusinessRole is set at
 * that point, it shows the main progress and submits the deferred-licensing placeholders with the
 * same parameters. Otherwise, it passes the exception's response and request parameters to
 * onSubmitFail and refreshes the pager.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.utilities.hasBusinessRole
import android.view.View
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ObtainLicensesRoles(
    private val activity: TemplateAutomationActivity,
    private val joParams: JSONObject,
    private val placeholdersWithDeferredLicensing: Set<Placeholder>,
    private val e: ApiException
) {
    suspend fun run() {
        NetworkErrors.updateRoles("update roles", activity, false)

        withContext(mainDispatcher) {
            if (hasBusinessRole) {
                activity.setMainProgressVisibility(View.VISIBLE)
                activity.submit(placeholdersWithDeferredLicensing, joParams)
            } else {
                activity.onSubmitFail(e.response, joParams, placeholdersWithDeferredLicensing, e.requestParams)
                activity.refreshPager()
            }
        }
    }
}
