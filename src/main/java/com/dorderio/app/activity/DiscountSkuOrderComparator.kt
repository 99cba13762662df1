/*
 * Orders product details by their id's position in the given list; ids missing from the list get
 * -1 and sort first.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails

class DiscountSkuOrderComparator(private val skuOrder: List<String>) : Comparator<SkuDetails> {
    override fun compare(o1: SkuDetails?, o2: SkuDetails?): Int {
        val order1 = skuOrder.indexOf(o1?.sku)
        val order2 = skuOrder.indexOf(o2?.sku)
        return order1.compareTo(order2)
    }
}
