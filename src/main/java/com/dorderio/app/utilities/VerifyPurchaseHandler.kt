/*
 * Adapts an optional callback into a BillingResult listener, ignoring the result and doing nothing
 * when null.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.BillingResult

class VerifyPurchaseHandler(
    private val andDo: (() -> Unit)?
) : (BillingResult) -> Unit {

    override fun invoke(result: BillingResult) {
        andDo?.invoke()
    }
}
