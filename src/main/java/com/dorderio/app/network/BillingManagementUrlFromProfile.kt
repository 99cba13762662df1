/*
 * Maps one payment-profile JSON object to a billing-management URL, looking up the profile's info
 * account in the injected account-to-URL object, but only for active profiles not on the "pro"
 * plan unless isSubscriptionActive() holds; otherwise null.
 */
package com.dorderio.app.network

import com.dorderio.app.utilities.isSubscriptionActive
import com.dorderio.core.util.optStringNull

import org.json.JSONObject

class BillingManagementUrlFromProfile(private val joBillingManagementUrlForStripeAccount: JSONObject) : (JSONObject) -> String? {
    override fun invoke(joPaymentProfile: JSONObject): String? {
        val joInfo = joPaymentProfile.optJSONObject("info")

        // A missing "info" object passes the plan check, since null differs from "pro", but then
        // yields no account and so null.
        if (joPaymentProfile.optBoolean("is_active") && (joInfo?.optString("plan_name") != "pro" || isSubscriptionActive())) {
            val stripeAccount: String? = if (joInfo != null)
                joInfo.optStringNull("account", null)
            else
                null

            return stripeAccount?.let { joBillingManagementUrlForStripeAccount.optStringNull(it, null) }
        }

        return null
    }
}
