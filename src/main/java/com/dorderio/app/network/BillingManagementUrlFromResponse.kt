/*
 * Finds the first billing-management URL among the payment profiles in an ApiResult's JSON array,
 * running BillingManagementUrlFromProfile on each profile; null data or an empty result gives
 * null.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.mapJsonStringsTo as collectJsonArray

import org.json.JSONArray
import org.json.JSONObject

class BillingManagementUrlFromResponse(private val joBillingManagementUrlForStripeAccount: JSONObject) : (ApiResult<*>) -> String? {
    override fun invoke(response: ApiResult<*>): String? {
        // Non-null data that is not a JSONArray makes this cast throw.
        return (response.data as JSONArray?)?.let { jaPaymentProfiles ->
            val result = ArrayList<String>()

            jaPaymentProfiles.collectJsonArray(result, BillingManagementUrlFromProfile(joBillingManagementUrlForStripeAccount))

            result
        }?.firstOrNull()
    }

}
