/*
 * Reacts to a payment step result. Null resets the payment state and shows a generic error. Any
 * number proceeds to pay with the stored method and credit-based licenses.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod

internal class PaymentResultHandler(
    private val payment: LicensePayment,
    private val paymentMethod: PaymentMethod,
    private val creditBasedLicenses: List<Licenseable>
) : (Int?) -> Unit {
    override fun invoke(it: Int?) {
        if (it == null) {
            payment.setPaymentState(false)

            showGenericError(payment.activity)
        } else
            payment.pay(paymentMethod, creditBasedLicenses)
    }
}
