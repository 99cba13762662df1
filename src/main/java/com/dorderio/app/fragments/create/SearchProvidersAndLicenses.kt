/*
 * Loads search providers and reports the result to the caller, then to every request queued in
 * SearchOptions.RolesLoadState. It clears that queue and the loading flag under the queue's lock.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.activeCompany

suspend fun SearchOptions.searchProvidersAndLicenses(
    providersCallback: () -> Unit,
    callback: (allow: Boolean) -> Unit
) {
    val providers = Dorderio.repository.withSearchProviders()

    // On failure, providersCallback and onProvidersLoaded are skipped, and everyone gets false.
    if (providers == null) {
        callback(false)

        val pendingCallbacks = SearchOptions.RolesLoadState.pendingCallbacks
        synchronized(pendingCallbacks) {
            pendingCallbacks.forEach { it.callback(false) }
            pendingCallbacks.clear()
            SearchOptions.RolesLoadState.isLoading = false
        }
    } else {
        providersCallback()

        // No company could be fetched when upselling is not configured on the active one
        val allowRightsManaged = if (activeCompany?.allowsUpselling != null) false
        else
            Dorderio.repository.fetchCompany().first == null

        // Passes true when the active company has an allowsUpselling value, or when fetchCompany()
        // returns a non-null first element.
        callback(!allowRightsManaged)

        val pendingCallbacks = SearchOptions.RolesLoadState.pendingCallbacks
        synchronized(pendingCallbacks) {
            pendingCallbacks.forEach {
                // Each queued request sees the providers loaded before its result, matching the
                // caller's order.
                it.onProvidersLoaded()
                it.callback(!allowRightsManaged)
            }
            pendingCallbacks.clear()
            SearchOptions.RolesLoadState.isLoading = false
        }
    }
}
