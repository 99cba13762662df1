/*
 * After a country change, reloads existing addresses for the new code, passing the recipient
 * address id only when billing, if personal details are enabled; otherwise only hides progress.
 */
package com.dorderio.app.activity.main

import android.view.View

internal class CountryChangeAction(
    private val activity: OrderPrintAddressActivity,
    private val code: String
) : () -> Unit {
    override fun invoke() {
        if (activity.isPersonalDetailsEnabled) {
            activity.fetchExistingAddresses(code, if (activity.isBilling) activity.order.recipientAddressId else null)
        } else {
            activity.setProgressVisibility(View.GONE)
        }
    }
}
