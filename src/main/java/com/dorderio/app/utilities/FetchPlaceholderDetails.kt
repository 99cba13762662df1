package com.dorderio.app.utilities

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.launchOnMain

/**
 * Reads the user's details again (they hold the placeholder details); [callback] gets, on the main
 * thread, the answer and the stored details by type, or null when the fetch failed (a failure
 * without an answer comes as NetworkErrors.CODE_UNEXPECTED).
 */
fun fetchPlaceholderDetails(activity: ToolbarActivity, callback: (ApiResponse<*>, Map<String, Collection<String>>?) -> Unit) {
    activity.lifecycleScope.launchOnMain {
        when (val response = Dorderio.userRepository.fetchUserDetails(refresh = true)) {
            is UserDetailsResponse.Success -> callback(response.result, Cache.placeholderDetails)
            is UserDetailsResponse.Fail -> callback(response.errorResult ?: ApiResponse<Any>(null, NetworkErrors.CODE_UNEXPECTED), null)
        }
    }
}
