package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.recycler.Recycler

internal class ItemDropCompletion(
    private val vh: BrandKitElements<BrandKitAsset>.ElementViewHolder,
    private val recycler: BrandKitElements<BrandKitAsset>,
    private val originallyShownFolderId: Long,
    private val item: BrandKitAsset,
    private val newFolderId: Long,
    private val clone: BrandKitAsset
) {
    fun complete(response: ApiResponse<*>) {
        vh.setInputEnabled(true)

        // Null data means the move failed: an error is shown and no list is touched.
        if (response.data != null) {
            val currentFolderId = recycler.currentFolderId()
            // Copied before clearing so the navigation stack can be restored afterwards.
            val currentFolderStack = recycler.folderStack.toList()

            // With the stack cleared, currentFolderId() reflects the root, used to restore
            // rootFolderId below.
            recycler.folderStack.clear()
            val currentFolderIdForDrop = recycler.currentFolderId()

            // Remove the item from the folder it was shown in before the drop
            recycler.rootFolderId = originallyShownFolderId
            // rootFolderId is swapped temporarily so removal targets the old folder's list.
            recycler.remove(item, true)
            recycler.rootFolderId = currentFolderIdForDrop

            // Place the item in the list for the new folder ID
            recycler.getItemsForFolder(newFolderId)?.let { list ->
                val i = list.indexOfFirst { it.position > clone.position }
                if (i > -1)
                    list.add(i, item)
                else
                    list.add(item)
            }

            recycler.folderStack.addAll(currentFolderStack)

            // The adapter is refreshed only when the destination folder is the one on screen.
            if (currentFolderId == newFolderId) {
                recycler.notifyDataSetChanged()
                recycler.updateEmptyView()
            }
        } else
            recycler.showError(true)

        (recycler.parentFragment as? Recycler<*> ?: recycler).dismissLockedState()
    }
}
