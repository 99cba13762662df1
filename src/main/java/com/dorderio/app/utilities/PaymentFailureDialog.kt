/*
 * Builds a payment-failure alert. Its retry handler waits for dismissal, checks the account and
 * restarts the purchase of the same product, passing true. The second handler does nothing in the
 * pro-plus flow and otherwise calls fixPayment.
 */
package com.dorderio.app.utilities

import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class PaymentFailureDialog(private val iab: SubscriptionIab, private val product: String) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.d(R.string.retry) {
            iab.runAfterDismiss {
                iab.checkAccount { iab.startPurchase(product, true) }
            }
        }

        if (iab.isProPlusFlow) {
            alert.b(android.R.string.cancel) { }
        } else {
            alert.d(R.string.fix) {
                iab.findActivity()?.fixPayment()
            }
        }
    }
}
