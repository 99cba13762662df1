package com.dorderio.app.fragments

import android.content.pm.ResolveInfo
import com.dorderio.app.utilities.App.DORDERIO

/**
 * Ranks apps by their position in packageOrder. Apps not in the list are placed after it.
 */
class PackageOrderComparator(
    private val packageOrder: List<String>,
    private val skipDorderio: Boolean
) : Comparator<ResolveInfo> {
    override fun compare(a: ResolveInfo, b: ResolveInfo): Int {
        val aName = a.activityInfo.packageName
        // An unlisted app gets packageOrder.size, or size + 1. With 3 listed apps, a com.dorderio
        // package gets 3 and any other unlisted app gets 4. When skipDorderio is set, every
        // unlisted app gets 4.
        val aIndex = packageOrder.indexOf(aName).let {
            if (it > -1)
                it
            else
                packageOrder.size + (if (skipDorderio) 1 else if (aName.startsWith("com.dorderio") || aName == DORDERIO.packageName) 0 else 1)
        }
        val bName = b.activityInfo.packageName
        val bIndex = packageOrder.indexOf(bName).let {
            if (it > -1)
                it
            else
                packageOrder.size + (if (skipDorderio) 1 else if (bName.startsWith("com.dorderio") || bName == DORDERIO.packageName) 0 else 1)
        }

        // Apps with the same rank compare as 0, so their relative order depends on the sort being
        // used.
        return aIndex.compareTo(bIndex)
    }
}
