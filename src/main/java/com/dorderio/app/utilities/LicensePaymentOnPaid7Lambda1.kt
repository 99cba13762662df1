/*
 * Fills the support form's JSON payload for a missing-source failure with the reason, the request
 * parameters, the server response and the error text.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.errorString
import org.json.JSONObject

internal class LicensePaymentOnPaid7Lambda1(
    private val joParams: JSONObject,
    private val joResponse: JSONObject?,
    private val e: Exception
) : Function1<JSONObject, Unit> {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "marketplace_api_error_missing_source")
        joData.put("request_params", joParams)
        // A null response removes the key instead of storing a value.
        joData.put("response", joResponse)
        joData.put("error", errorString(e))
    }
}
