/*
 * Completion handler for a details transfer: it clears the saved transfer details on success and
 * logs an analytics event on failure.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.remove

internal object DetailsTransferResult : (ApiResponse<*>) -> Boolean {
    override fun invoke(it: ApiResponse<*>): Boolean {
        // Any status below 300 counts as success, so 204 clears the key while 404 only logs, and
        // both return true.
        if (it.status < 300)
            userPreferences.remove("prefsKeyTransferDetails")
        else
            Analytics.logEvent("Details transfer failed", true, true)

        return true
    }
}
