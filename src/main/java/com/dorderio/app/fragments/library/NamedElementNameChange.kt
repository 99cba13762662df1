/*
 * Applies an edited name from a named view holder: sections go through the recycler's naming flow,
 * while others get an in-place name update.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class NamedElementNameChange(
    private val recycler: BrandKitElements<BrandKitAsset>,
    private val holder: BrandKitElements<BrandKitAsset>.NamedElementViewHolder
) : Lambda<Unit>(2), (BrandKitAsset, String) -> Unit {
    override fun invoke(item: BrandKitAsset, value: String) {
        // An empty name counts only when the holder allows name editing and the item already had a
        // name.
        if (value != item.name && (value.isNotEmpty() || (holder.nameEditable && !item.name.isNullOrEmpty()))) {
            if (item.kind == "SECTION") {
                holder.setInputEnabled(false)
                recycler.setRefreshing(true)
                recycler.onItemNamed(item, holder, value)
            } else {
                recycler.updateItem(item, holder, NamedNameUpdate(value))
            }
        }
    }
}
