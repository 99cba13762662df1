/*
 * Lists business-size ranges as recycler items whose title shows the range, such as 6–25, and
 * 1000+ for the open-ended last entry.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.core.fragment.RecyclerItem
import com.dorderio.core.util.nameLowercase

enum class BusinessEmployees(
    val minAmount: Int,
    val maxAmount: Int
) : RecyclerItem {
    N1_5(1, 5),
    N6_25(6, 25),
    N26_50(26, 50),
    N51_100(51, 100),
    N101_500(101, 500),
    N501_1000(501, 1000),
    N1000_PLUS(1000, Int.MAX_VALUE) {
        override val title
            get() = "$minAmount+"
    };

    /**
     * Drops the first character of nameLowercase, which is the N that starts each constant's name.
     */
    val value = nameLowercase.substring(1)
    override val icon: Drawable? = null
    override val iconId: Int? = null
    override val titleId: Int? = null
    override val contentDescription: String? = null

    override val title: String
        get() = "$minAmount\u2013$maxAmount"
}
