/*
 * Opens the purchase feedback form with details attached, prefilled by
 * ProcessPaymentErrorDataFiller with a failed payment's request and response; skipped when payment
 * has no activity.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

class ProcessPaymentErrorDialogAction(
    private val payment: Payment,
    private val joParams: JSONObject,
    private val result: ApiResponse<Any?>
) : () -> Unit {

    override fun invoke() {
        payment.activity?.showFeedbackForm(
            Support.PURCHASE,
            attachDetails = true,
            userVisibleDataFiller = ProcessPaymentErrorDataFiller(joParams, result)
        )
    }
}
