/*
 * Handles a submitted name for one asset: unchanged names, and an empty name on an asset with no
 * name, are ignored; sections go through the recycler's naming flow, while other items get an
 * in-place name update.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import kotlin.jvm.internal.Lambda

internal class EditNameChange(
    private val thisEditName: BrandKitAsset,
    private val viewHolder: BrandKitElements<BrandKitAsset>.NamedElementViewHolder?,
    private val recycler: BrandKitElements<BrandKitAsset>,
) : Lambda<String?>(1), (String) -> String? {
    override fun invoke(newName: String): String? {
        if (newName != thisEditName.name && (newName.isNotEmpty() || !thisEditName.name.isNullOrEmpty())) {
            if (thisEditName.kind == "SECTION") {
                viewHolder?.setInputEnabled(false)
                recycler.setRefreshing(true)
                recycler.onItemNamed(thisEditName, viewHolder, newName)
            } else {
                recycler.updateItem(thisEditName, null, EditNameUpdate(newName))
            }
        }
        // Returns null on every path.
        return null
    }
}
