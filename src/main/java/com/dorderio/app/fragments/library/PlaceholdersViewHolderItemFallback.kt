/*
 * Builds the callback run when a placeholder item resolves. It clears placeholder state, stores
 * key as selectedKey, and resolves the item. A company item (non-empty isCompany) is picked, any
 * other item or null shows options when canManage holds, and otherwise nothing happens.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitAsset

internal fun BrandKitElementsWithPlaceholders<BrandKitAsset>.placeholdersItemFallback(
    viewHolder: BrandKitElementsWithPlaceholders<BrandKitAsset>.PlaceholdersViewHolder,
    v: View,
    key: String
): (BrandKitAsset?) -> Unit = {
    viewHolder.setPlaceholderState(false, false)
    selectedKey = key

    val item = viewHolder.resolveItem(v as ViewGroup, key, it)

    if (item != null && !item.isCompany.isNullOrEmpty()) {
        viewHolder.pickItem(v, key, item)
    } else if (canManage) {
        viewHolder.showOptions(v, key, item)
    }
}
