/*
 * Lets PaymentFinishAction.finishPayment run later as a no-argument function, with its three
 * arguments captured at construction.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

class FinishPaymentAction(
    private val paymentMethod: PaymentMethod,
    private val subscriptionIab: SubscriptionIab,
    private val product: String
) : () -> Unit {

    override fun invoke() {
        PaymentFinishAction.finishPayment(paymentMethod, subscriptionIab, product)
    }
}
