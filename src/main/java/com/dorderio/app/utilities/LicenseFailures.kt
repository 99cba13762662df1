package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import org.json.JSONObject

/**
 * Contact-support action of a failed license request (as obtainLicense offers it): the support form
 * opens over the activity the request ran for, with the [reason], the error and the request and
 * response in the ticket. Nothing happens once that activity is gone.
 */
internal fun logLicenseFailure(asyncContext: AsyncContext<*>, joParams: JSONObject, response: ApiResponse<*>, reason: String, e: Throwable) {
    (asyncContext.weakRef.get() as? Activity)?.contactSupport(append = ObtainLicenseErrorFeedback(reason, e, joParams, response))
}
