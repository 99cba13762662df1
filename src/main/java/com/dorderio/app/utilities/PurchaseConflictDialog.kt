/*
 * Builds a subscription-conflict alert with an OK handler that does nothing and a handler, under
 * contact text built from the support email, that logs the purchase as "subscription_conflict"
 * with the current response code and error details.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.dorderio.core.base.getString
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class PurchaseConflictDialog(private val iab: SubscriptionIab, private val purchase: Purchase) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.d(android.R.string.ok) {}
        alert.e(getString(R.string.contact_s, AppInfo.supportEmail)) {
            iab.logPurchaseIssue(
                purchase,
                "subscription_conflict",
                iab.responseCode, iab.errorDetails
            )
        }
    }
}
