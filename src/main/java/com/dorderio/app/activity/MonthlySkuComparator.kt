/*
 * Orders SkuDetails by where each sku sits in the given list, earliest first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class MonthlySkuComparator(private val skus: List<String>) : Comparator<SkuDetails> {
    override fun compare(lhs: SkuDetails, rhs: SkuDetails) =
        skus.indexOf(lhs.sku).compareTo(skus.indexOf(rhs.sku))
}
