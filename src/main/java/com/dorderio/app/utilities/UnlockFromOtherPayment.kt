/*
 * On an API response, clears purchase state first, then lets assertOnline choose, from
 * response.online, between reporting payment success for the product and running
 * UnlockFailureAction.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

internal class UnlockFromOtherPayment(private val iab: SubscriptionIab, private val product: String) : (ApiResponse<*>) -> Unit {
    override fun invoke(response: ApiResponse<*>) {
        iab.clearPurchaseState()
        iab.findActivity().assertOnline(response.online, { iab.passPaymentSuccess(product) }, UnlockFailureAction(iab, product, response))
    }
}
