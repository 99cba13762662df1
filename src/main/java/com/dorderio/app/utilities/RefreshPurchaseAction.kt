/*
 * A no-argument callback that refreshes the instance's purchase state when invoked.
 */
package com.dorderio.app.utilities

internal class RefreshPurchaseAction(private val iab: SubscriptionIab) : () -> Unit {
    override fun invoke() {
        iab.refreshPurchaseState()
    }
}
