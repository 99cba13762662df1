package com.dorderio.app.utilities

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** Checks on what the store reports; they only read the store's answer. */
object PurchaseChecks {

    /** Whether [purchase] is in the store's purchase state [state] (1 = purchased, 2 = pending). */
    fun hasState(state: Int, purchase: Purchase): Boolean = purchase.purchaseState == state

    /** Whether the billing call ended with OK. */
    fun isOk(result: BillingResult): Boolean = result.isOk()
}
