/*
 * Callable that clears the payment's isPaying flag each time it runs.
 */
package com.dorderio.app.utilities

internal class PayingReset(private val payment: LicensePayment) : () -> Unit {
    override fun invoke() {
        payment.isPaying = false
    }
}
