/*
 * Fills an upgrade alert with a confirm handler for the product under OK and a dismiss handler
 * under the skip-offer text.
 */
package com.dorderio.app.utilities

import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class UpgradeDialog(private val iab: SubscriptionIab, private val product: String) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.d(android.R.string.ok, UpgradeConfirmHandler(iab, product))
        alert.b(R.string.skip_offer, UpgradeDismissHandler(iab))
    }
}
