package com.dorderio.app.utilities

/** A purchase with its payment state (the order of PaymentState: 0 pending, 1 received, 2 trial). */
class PurchaseRecord(@JvmField val purchaseState: Int)
