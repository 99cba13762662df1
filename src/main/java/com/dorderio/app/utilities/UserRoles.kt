package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import org.json.JSONObject

/** Takes the roles (and the unlocks they carry) from freshly fetched user details (see updateUserRoles). */
@Suppress("UnusedReceiverParameter")
fun Context?.applyUserDetails(userDetails: JSONObject) = updateUserRoles(userDetails)

/**
 * Fetches the user details again, which stores the user's current roles; [onSuccess] gets the
 * response and the parsed details, [onError] the failure. [isUnlocked] is the caller's own check
 * of the state it waits for, which it makes in [onSuccess].
 */
@Suppress("UNUSED_PARAMETER")
suspend fun updateUserRolesRequest(
    isUnlocked: () -> Boolean,
    onSuccess: ((user: Any?, teams: Any?, team: Any?) -> Unit)?,
    onError: ((Throwable, Any?) -> Unit)?
) {
    when (val response = Dorderio.userRepository.getUserDetails()) {
        is UserDetailsResponse.Success -> onSuccess?.invoke(response.result.result, response.data, null)
        is UserDetailsResponse.Fail -> onError?.invoke(
            Exception("User details could not be fetched (${response.errorResult?.code})"),
            response.errorResult
        )
    }
}

/**
 * Reads the user's account details again from the server (see UserRepository.refreshUser);
 * [callback] gets, on the main thread, whether that worked.
 */
fun android.app.Activity.refreshUserAccount(callback: (Boolean) -> Unit) {
    com.dorderio.core.util.launchOnMain(com.dorderio.core.util.getLifecycleScope(this)) {
        callback(Dorderio.userRepository.refreshUser() is UserDetailsResponse.Success)
    }
}
