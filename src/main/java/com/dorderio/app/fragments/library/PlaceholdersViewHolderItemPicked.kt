/*
 * Builds the callback run when a placeholder item is picked: it clears placeholder state, stores
 * key, resolves the item, and then chooses exactly one action.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.Event
import com.dorderio.core.util.name

internal fun BrandKitElementsWithPlaceholders<BrandKitAsset>.placeholdersItemPicked(
    viewHolder: BrandKitElementsWithPlaceholders<BrandKitAsset>.PlaceholdersViewHolder,
    v: View,
    key: String
): (BrandKitAsset?) -> Unit = {
    viewHolder.setPlaceholderState(false, false)
    selectedKey = key

    val item = viewHolder.resolveItem(v as ViewGroup, key, it)

    if (canManage && brandKitContext.isManager && item != null && !item.isCompany.isNullOrEmpty()) {
        viewHolder.pickItem(v, key, item)
    } else {
        if (brandKitContext.isManager && item != null && !item.isCompany.isNullOrEmpty()) {
            showImagePreview(item)
        } else {
            // A null item offers options whenever canManage holds, but a non-company item also
            // needs isManager.
            if (canManage && (item == null || brandKitContext.isManager)) {
                viewHolder.showOptions(v, key, item)
            } else {
                // With a picking flow, the item is selected into it, and a null item does nothing
                // because the block returns Unit and run is skipped.
                pickingFlow?.let { flow ->
                    item?.let {
                        selectItem(it, flow)
                    }
                    Unit
                } ?: run {
                    // The event is posted only when there is no picking flow, and it carries the
                    // item, which may be null.
                    Event("cmdBrandKitElementSelected", name, 0, null, item, brandKitContext).postDelayed(0)
                }
            }
        }
    }
}
