/*
 * Continues a purchase once a payment method is chosen. When the payment state is ready and no
 * purchase is in progress, an UpgradeFlow is queued through runWhenIdle; otherwise finishPayment
 * runs at once. finishPayment closes progress indicators and dispatches the purchase by method.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.logTag

internal class PaymentFinishAction(
    private val paymentMethod: PaymentMethod,
    private val iab: SubscriptionIab,
    private val product: String
) : () -> Unit {
    override fun invoke() {
        // Wait for the billing client to become idle before continuing with the payment
        if (iab.paymentState.isReady && !iab.isPurchaseInProgress)
            iab.runWhenIdle(
                UpgradeFlow(paymentMethod, iab, product)
            )
        else
            finishPayment(paymentMethod, iab, product)
    }

    companion object {
        fun finishPayment(paymentMethod: PaymentMethod, iab: SubscriptionIab, product: String) {
            // Every method except GOOGLE, including GOOGLE_PAY, closes progress first. The
            // activity's dialog is dismissed only when the fragment expression yields null.
            // Methods other than the three listed get no purchase call.
            if (paymentMethod != PaymentMethod.GOOGLE) {
                Logger2.d("${iab.logTag} dismissProgress")
                iab.dismissProgress()
                iab.asScreenFragment()?.dismissProgressDialog() ?: iab.findActivity()?.dismissProgressDialog()
            }

            when (paymentMethod) {
                PaymentMethod.GOOGLE,
                PaymentMethod.GOOGLE_PAY -> iab.startPurchase(product, false)
                PaymentMethod.CARD -> {
                    iab.payWithCard(product)
                }
                else -> { }
            }
        }
    }
}
