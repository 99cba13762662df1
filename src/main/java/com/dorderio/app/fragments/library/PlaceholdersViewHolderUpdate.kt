/*
 * Callback that pushes a key-to-asset map into a placeholders view holder, refreshing every
 * container with its matching asset, or null when absent.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset

class PlaceholdersViewHolderUpdate<T>(
    private val holder: BrandKitElementsWithPlaceholders<T>.PlaceholdersViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<T>
) : (Map<String, BrandKitAsset>?) -> Unit  {
    override fun invoke(p1: Map<String, BrandKitAsset>?) {
        holder.containers.forEach { (aKey, vParent) ->
            holder.updateContainer(vParent, aKey, p1?.get(aKey))
        }

        // A null map shows placeholders instead of content and calls showError(false) on the
        // fragment.
        if (p1 != null)
            holder.showContent(p1)
        else {
            holder.showPlaceholders(false, false)
            placeholders.showError(false)
        }
    }
}
