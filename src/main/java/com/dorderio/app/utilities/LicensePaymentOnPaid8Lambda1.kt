/*
 * Fills the support form's JSON payload for a missing-license failure with the purchases of the
 * unlicensed items and the request, response and error details.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable
import com.dorderio.core.util.errorString
import org.json.JSONArray
import org.json.JSONObject

internal class LicensePaymentOnPaid8Lambda1(
    private val joParams: JSONObject,
    private val joResponse: JSONObject?,
    private val e: Exception,
    private val missingLicenses: List<Licenseable>
) : Function1<JSONObject, Unit> {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", "marketplace_api_error_missing_license")
        // Each missing license adds its purchase JSON in list order, and an empty list still
        // writes an empty array.
        joData.put("data", JSONArray().apply { for (license in missingLicenses) put(license.joPurchase) })
        joData.put("request_params", joParams)
        joData.put("response", joResponse)
        joData.put("error", errorString(e))
    }
}
