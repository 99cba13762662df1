/*
 * Fetches the whole palette list for the holder's brand kit context on the I/O dispatcher, then
 * clears the holder's loading state and either refreshes the holder or shows an error, depending
 * on the result's success flag.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.withContext

internal class SeeAllFetchJob(
    private val holder: BrandKitElementsWithPlaceholders.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitAsset>
) {
    suspend fun run() {
        // Only the repository call runs on ioDispatcher; the holder and error calls below run
        // after withContext returns, back on the caller's dispatcher.
        withContext(ioDispatcher) {
            placeholders.repository.fetchAssetsWithoutPagination(
                placeholders.brandKitContext,
                BrandKitAssetType.PALETTE,
                placeholders.requireActivity()
            )
        }.let { result ->
            holder.setLoading(false, false)

            if (result.success)
                holder.refresh(true)
            else
                placeholders.showError(false)
        }
    }
}
