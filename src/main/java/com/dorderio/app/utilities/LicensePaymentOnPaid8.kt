package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable
import org.json.JSONObject

/**
 * Opens the purchase support form with the missing licenses and the error details attached.
 */
internal class LicensePaymentOnPaid8(
    private val payment: LicensePayment,
    private val joParams: JSONObject,
    private val joResponse: JSONObject?,
    private val e: Exception,
    private val missingLicenses: List<Licenseable>
) : Function0<Unit> {
    override fun invoke() {
        // Without an attached activity no form opens; the missing licenses are then only carried
        // by this closure.
        payment.activity?.showFeedbackForm(
                Support.PURCHASE,
                brandKitEnabled = true,
                postDownload = LicensePaymentOnPaid8Lambda1(joParams, joResponse, e, missingLicenses)
            )
    }
}
