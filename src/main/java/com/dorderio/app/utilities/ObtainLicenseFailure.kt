/*
 * Captures a license failure's context, request, response, reason and exception, and passes them
 * to logLicenseFailure only when invoked.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.AsyncContext
import org.json.JSONObject

internal class ObtainLicenseFailure(private val reason: String, private val e: Exception, private val thisObtainLicense: AsyncContext<*>, private val joParams: JSONObject, private val response: ApiResponse<*>) : () -> Unit {
    override fun invoke() {
        logLicenseFailure(thisObtainLicense, joParams, response, reason, e)
    }
}
