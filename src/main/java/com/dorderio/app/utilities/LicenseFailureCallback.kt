/*
 * Deferred callback that passes its captured reason, exception, parameters and response to
 * logLicenseFailure; handleLicenseResult uses one as a contact action.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import org.json.JSONObject

class LicenseFailureCallback(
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
