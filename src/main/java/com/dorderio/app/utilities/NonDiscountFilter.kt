/*
 * In the pro-plus flow, keeps products without "discount"; otherwise, keeps only products
 * containing it.
 */
package com.dorderio.app.utilities

internal class NonDiscountFilter(private val iab: SubscriptionIab) : (String) -> Boolean {
    override fun invoke(product: String) = iab.isProPlusFlow != product.contains("discount")
}
