/*
 * Taps the payment screen's apply-discount button through callOnClick, and does nothing if that
 * view is not found.
 */
package com.dorderio.app.fragments

import com.dorderio.presentations.R.id as ViewIds

class SetDiscountCodeAction(private val payment: StripePayment) : () -> Unit {
    override fun invoke() { payment.findCachedView(ViewIds.bApplyDiscount)?.callOnClick() }
}
