/*
 * Opens the purchase feedback form with details attached, prefilled by ShowErrorDataFiller;
 * skipped when payment has no activity.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class ShowErrorAction(
    private val payment: Payment,
    private val data: JSONObject?,
    private val errorSource: String,
    private val error: String
) : () -> Unit {

    override fun invoke() {
        payment.activity?.showFeedbackForm(
            Support.PURCHASE,
            attachDetails = true,
            userVisibleDataFiller = ShowErrorDataFiller(data, errorSource, error)
        )
    }
}
