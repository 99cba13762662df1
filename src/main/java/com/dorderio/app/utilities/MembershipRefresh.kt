package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.launchOnMain

/**
 * Reads the user's membership in the workspace again (the personal one is workspace 1, as the
 * membership endpoints address it); the read stores the membership's "member_id" and paper unit in
 * the user's preferences. [refresh] drops the cached copy first. [onResult] gets the response and
 * its parsed data, [onFailure] runs when the read failed. Both run on the main thread; nothing
 * runs without an activity.
 */
fun Activity?.refreshMembership(
    refresh: Boolean = false,
    onFailure: () -> Unit,
    onResult: (ApiResponse<Any?>, Map<String, Any?>?) -> Unit
) {
    val activity = this ?: return
    val companyId = if (isPersonalWorkspace) 1L else activeCompanyIdLong

    launchOnMain(getLifecycleScope(activity)) {
        when (val response = Dorderio.userRepository.fetchUserDetails(companyId, refresh = refresh)) {
            is UserDetailsResponse.Success -> onResult(response.result, response.data)
            is UserDetailsResponse.Fail -> onFailure()
        }
    }
}
