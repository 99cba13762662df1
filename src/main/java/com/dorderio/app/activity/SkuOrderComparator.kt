/*
 * Sorts product details by the index of their id in the given list, so unlisted ids, at index -1,
 * come first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class SkuOrderComparator(private val skuOrder: List<String>) : Comparator<SkuDetails> {
    override fun compare(o1: SkuDetails?, o2: SkuDetails?): Int {
        val order1 = skuOrder.indexOf(o1?.sku)
        val order2 = skuOrder.indexOf(o2?.sku)
        return order1.compareTo(order2)
    }
}
