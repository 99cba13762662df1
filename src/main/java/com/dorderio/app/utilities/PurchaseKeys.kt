package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

/**
 * The key a purchase is remembered by in the cancelled, account-hold, foreign and invalid order
 * sets: its order id, which those sets are checked against.
 */
fun orderKey(purchase: Purchase): String = purchase.orderId.orEmpty()

fun getOrderId(purchase: Purchase): String = orderKey(purchase)
