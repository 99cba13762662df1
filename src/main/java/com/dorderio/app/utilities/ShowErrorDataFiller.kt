/*
 * Fills a feedback form's JSON with the payment reason, any request data and the error under a key
 * such as stripe_error for source stripe.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class ShowErrorDataFiller(
    private val data: JSONObject?,
    private val errorSource: String,
    private val error: String
) : (JSONObject) -> Unit {

    override fun invoke(joData: JSONObject) {
        joData.put("reason", "payment_issue")
        data?.let { joData.put("data", it) }
        joData.put("${errorSource}_error", error)
    }
}
