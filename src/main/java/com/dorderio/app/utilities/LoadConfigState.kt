/*
 * Refreshes config and sets isLoading only when the refresh returns true.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend fun SubscriptionIab.loadConfigState() {
    if (Dorderio.configRepository.refreshConfig())
        isLoading = true
}
