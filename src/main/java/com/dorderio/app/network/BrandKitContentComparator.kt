/*
 * Sorts brand kit contents by id in descending order, largest id first.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BrandKitContent
import java.util.Comparator

class BrandKitContentComparator : Comparator<BrandKitContent> {
    override fun compare(o1: BrandKitContent, o2: BrandKitContent) =
        compareValues(o2.id, o1.id)
}
