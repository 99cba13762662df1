package com.dorderio.app.utilities

import org.json.JSONObject

/**
 * Opens the purchase support form with the details of the missing source error attached.
 */
internal class LicensePaymentOnPaid7(
    private val payment: LicensePayment,
    private val joParams: JSONObject,
    private val joResponse: JSONObject?,
    private val e: Exception
) : Function0<Unit> {
    override fun invoke() {
        // Nothing is shown when the activity is gone, so the form is silently skipped after the
        // screen closes.
        payment.activity?.showFeedbackForm(
                Support.PURCHASE,
                brandKitEnabled = true,
                postDownload = LicensePaymentOnPaid7Lambda1(joParams, joResponse, e)
            )
    }
}
