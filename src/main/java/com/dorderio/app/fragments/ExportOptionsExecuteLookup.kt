/*
 * Coroutine body that reads the ExportOptions cache at the share key built from the recycler
 * item's info.
 */
package com.dorderio.app.fragments

import androidx.fragment.app.FragmentActivity
import com.dorderio.core.fragment.RecyclerItem
import kotlinx.coroutines.CoroutineScope

internal class ExportOptionsExecuteLookup(
    private val exportOptions: ExportOptions,
    private val activity: FragmentActivity,
    private val item: RecyclerItem
) : suspend (CoroutineScope) -> Any? {
    /**
     * Precondition: item must be an ExportOptions.ShareItem, or the cast throws. The scope
     * argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        exportOptions.cache[exportOptions.getShareKey(activity, (item as ExportOptions.ShareItem).info)]
}
