/*
 * Update step that stores the captured value as the received asset's name.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class NamedNameUpdate(private val value: String) : Lambda<Unit>(1), (BrandKitAsset) -> Unit {
    override fun invoke(item: BrandKitAsset) {
        item.name = value
    }
}
