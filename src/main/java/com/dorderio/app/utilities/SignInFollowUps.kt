package com.dorderio.app.utilities

import android.content.Context
import android.net.Uri
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.core.base.prefs
import com.dorderio.core.base.remove
import com.dorderio.core.util.logDebug
import kotlinx.coroutines.launch

/**
 * After a signed-in user entered (SignIn.enter): the account's details and its brand kit are read
 * again from the server in the app scope, so the screens that follow see the fresh account. The
 * entry [link] itself is opened by the next screen, not here (GUESS).
 */
fun syncUserData(context: Context, @Suppress("UNUSED_PARAMETER") link: Uri?) {
    Dorderio.appScope.launch {
        Dorderio.userRepository.refreshUser()
        refreshBrandKit(context)
    }
}

/**
 * Sends the user's details, with those of an earlier sign-in that processLoginInfo merged into them
 * (prefsKeyTransferDetails), to the account (EnterAction after ContinueEnter); [onSuccess] gets the
 * answer. GUESS: the transfer is the details update (business/users/me) of the cached details.
 */
@Suppress("UNUSED_TYPE_PARAMETER")
fun <T> Context.transferDetails(onSuccess: (ApiResponse<*>) -> Boolean) =
    updateUserDetails(emptyArray(), onSuccess = onSuccess)

/**
 * The shared workspaces (teams) the user belongs to are read again after a silent sign-in of a
 * company user; the memberships are stored as the workspace list is processed. Unless [silent],
 * a failure is logged (no screen is at hand to tell the user).
 */
fun fetchTeams(silent: Boolean) {
    Dorderio.appScope.launch {
        val result = Dorderio.repository.fetchCompanies(true)

        if (result is ApiCallResult.Failure<*> && !silent)
            com.dorderio.core.util.Logger2.warn("Could not read the shared workspaces: ${result.code}")
    }
}
