/*
 * Turns a company JSON object into a GET request for that company's payment profiles. It returns
 * null when the id is missing or zero, when the plan is "workspace", or when membership
 * permissions do not grant billing_details_update.
 */
package com.dorderio.app.network

import com.dorderio.core.util.optStringNull
import org.json.JSONObject

internal object BillingManagementUrlCompanyMapper : (JSONObject) -> Triple<String, MethodType, Unit>? {

    override fun invoke(joCompany: JSONObject) =
            joCompany.optLong("id").let { companyId ->
                if (companyId == 0L || optStringNull("subscription_plan", null, joCompany) == "workspace")
                    null
                else {
                    val membership = joCompany.optJSONObject("membership")
                    val permissions = membership?.optJSONObject("permissions")

                    if (permissions?.optBoolean("billing_details_update") == true)
                        // For id 42 this builds brand/companies/42/paymentprofiles; the third
                        // element of the result is always Unit.
                        Triple("brand/companies/%s/paymentprofiles".format(companyId.toString()), MethodType.GET, Unit)
                    else
                        null
                }
            }
}
