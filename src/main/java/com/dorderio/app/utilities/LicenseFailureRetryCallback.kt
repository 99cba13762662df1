/*
 * Deferred callback that, like LicenseFailureCallback, passes its captured reason, exception,
 * parameters and response to logLicenseFailure when invoked.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import org.json.JSONObject

class LicenseFailureRetryCallback(
    private val reason: String,
    private val e: Exception,
    private val asyncContext: AsyncContext<*>,
    private val joParams: JSONObject,
    private val response: ApiResponse<*>
) : () -> Unit {
    override fun invoke() {
        logLicenseFailure(asyncContext, joParams, response, reason, e)
    }
}
