/*
 * Exposes the instance's upgrade-required flag as a Boolean-returning function.
 */
package com.dorderio.app.utilities

internal class IsUpgradeRequiredCheck(private val iab: SubscriptionIab) : () -> Boolean {
    override fun invoke() = iab.isUpgradeRequired
}
