/*
 * Predicate that is true when an asset has the same id as the captured one.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class SameIdMatcher(private val thisUpdate: BrandKitAsset) : Lambda<Boolean>(1), (BrandKitAsset) -> Boolean {
    override fun invoke(item: BrandKitAsset) = item.id == thisUpdate.id
}
