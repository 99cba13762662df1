/*
 * Decides what follows license fetching. The first ApiException among the errors is reported
 * through onSubmitFail and ends the call. Errors of other types are ignored, and the sections go
 * on to submission.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.utilities.hasBusinessRole
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun TemplateAutomationActivity.obtainLicensesSubmit(errors: List<Throwable?>, activity: TemplateAutomationActivity, joParams: JSONObject?,
                                                                     placeholdersWithDeferredLicensing: Set<Placeholder>) {
    errors.filterIsInstance<ApiException>().firstOrNull()?.let { e ->
        if (e.response.code == 400 && !hasBusinessRole) {
            // A 400 response for a user without the business role is forwarded from the IO
            // dispatcher, and the busy state is not changed here.
            withContext(ioDispatcher) {
                retryLicenseSubmit(activity, joParams, placeholdersWithDeferredLicensing, e)
            }
        } else {
            activity.onSubmitFail(e.response, joParams, placeholdersWithDeferredLicensing, e.requestParams)
            // Only this failure branch clears the busy state.
            setBusy(false)
        }

        return
    }

    // If sections is null, nothing is submitted.
    sections?.let { sections -> submitWhenAllImagesAccessible(sections) }
}
