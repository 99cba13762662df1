/*
 * Forwards a license-submit ApiException's response and original request parameters to
 * onSubmitFail, along with joParams and the deferred placeholders.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.model.ApiException
import org.json.JSONObject

internal fun retryLicenseSubmit(
    activity: TemplateAutomationActivity,
    joParams: JSONObject?,
    placeholdersWithDeferredLicensing: Set<Placeholder>,
    e: ApiException
) {
    activity.onSubmitFail(e.response, joParams, placeholdersWithDeferredLicensing, e.requestParams)
}
