/*
 * Fetches user details for id 1 and reports whether they include roles. On success, both optional
 * callbacks get the same roles flag, with the result callback called first.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.model.UserDetailsResponse
import org.json.JSONObject

private suspend fun runUpdateUserRoles(isUnlocked: () -> Boolean, resultCallback: (suspend (ApiResponse<*>, Boolean) -> Unit)?, callback: (suspend (Boolean) -> Unit)?) {
    when (val r = Dorderio.userRepository.fetchUserDetails(1L, isUnlocked = isUnlocked)) {
        is UserDetailsResponse.Success -> {
            // Roles are present only when the returned details object has a "roles" entry
            val hasRoles = (r.result.value as? JSONObject)?.has("roles") == true
            resultCallback?.invoke(r.result, hasRoles)
            callback?.invoke(hasRoles)
        }
        is UserDetailsResponse.Fail -> {
            // On failure the result callback runs only when an error result exists, and the second
            // callback always gets false.
            r.errorResult?.let { resultCallback?.invoke(it, false) }
            callback?.invoke(false)
        }
    }
}
