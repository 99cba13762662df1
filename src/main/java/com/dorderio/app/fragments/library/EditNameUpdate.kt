/*
 * Update step that writes the captured new name onto whichever asset it receives.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class EditNameUpdate(private val newName: String) : Lambda<Unit>(1), (BrandKitAsset) -> Unit {
    override fun invoke(item: BrandKitAsset) {
        item.name = newName
    }
}
