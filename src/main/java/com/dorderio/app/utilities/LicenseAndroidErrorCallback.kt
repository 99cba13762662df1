/*
 * Deferred callback that reports a license failure to logLicenseFailure under the fixed reason
 * android_error, with its captured error, parameters and response.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import org.json.JSONObject

class LicenseAndroidErrorCallback(
    private val error: Throwable,
    private val asyncContext: AsyncContext<*>,
    private val joParams: JSONObject,
    private val response: ApiResponse<*>
) : () -> Unit {
    override fun invoke() {
        logLicenseFailure(asyncContext, joParams, response, "android_error", error)
    }
}
