/*
 * Verifies existing purchases with no account id, passing stored purchases unless the instance
 * ignores them. Both the success and the failure handler receive the follow-up action, so it can
 * run on either outcome.
 */
package com.dorderio.app.utilities

internal class ExistingPurchaseCheck(private val iab: SubscriptionIab, private val andDo: () -> Unit) : () -> Unit {
    override fun invoke() {
        // Stored purchases are handed over once and then cleared
        val purchases = if (iab.ignoreStoredPurchases) {
            null
        } else {
            val stored = AppInfo.storedPurchases
            iab.clearStoredPurchases()
            stored
        }
        iab.verifyPurchases(
            accountId = null,
            purchases = purchases,
            onVerificationSuccess = ExistingPurchaseSuccess(andDo),
            onVerificationFailed = ExistingPurchaseFailure(iab, andDo)
        )
    }
}
