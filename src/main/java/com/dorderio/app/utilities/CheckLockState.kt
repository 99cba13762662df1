/*
 * Gates a purchase action on upgrade and connectivity state. When an upgrade is required, the
 * action runs only for cancelled orders, account holds, or an active subscription with no restored
 * purchase; otherwise the activity is unblocked and import statuses are processed instead. Without
 * an upgrade, an offline user gets a message and the action is skipped.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logger2
import com.dorderio.core.util.logTag

// Decides whether a purchase action runs for the current subscription and connection state
internal suspend fun SubscriptionIab.checkLockState(establishFlavor: Boolean, andDo: () -> Unit) {
    if (establishFlavor)
        setPurchaseFlavor(flavor)

    // If establishFlavor is false, this stays false, so only the connectivity check decides the
    // outcome.
    val upgradeRequired = establishFlavor && isUpgradeRequired

    if (upgradeRequired && cancelledOrderIds.isNotEmpty()) {
        Logger2.d("$logTag check subscription cancelled, executing action")
        andDo()
    } else if (upgradeRequired && accountHoldOrderIds.isNotEmpty()) {
        Logger2.d("$logTag check account hold, executing action")
        andDo()
    } else if (upgradeRequired && isSubscriptionActive && restoredPurchase == null) {
        Logger2.d("$logTag check retaining subscriber, executing action")
        andDo()
    } else if (upgradeRequired) {
        Logger2.d("$logTag check already unlocked, cancelling action")

        findActivity().setActivityBlocked(false)
        processImportStatuses(true)
    } else if (findActivity().userNeedsToGoOnline()) {
        Logger2.d("${logTag} check no connection, cancelling action")
        showOfflineMessage()
    } else {
        Logger2.d("${logTag} check locked, executing action")
        andDo()
    }
}
