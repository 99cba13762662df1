package com.dorderio.app

import android.view.View
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getString
import com.dorderio.core.base.prefs

internal suspend fun SignIn.fetchConfigAndProceedBody(
    asGuest: Boolean,
    email: String?,
    onInvalidEmail: (String) -> Unit,
    proceed: () -> Unit
) {
    // Guests online always refetch config; otherwise only when the repository says it is stale.
    if (asGuest && !isOfflineMode || Dorderio.configRepository.shouldFetch()) {
        hostActivity.setMainProgressVisibility(View.VISIBLE)

        val (success, error) = Dorderio.configRepository.fetchConfig(false)

        hostActivity.setMainProgressVisibility(View.GONE)

        if (success != null) {
            checkProviderBlacklist(asGuest, email, onInvalidEmail, proceed)
        } else {
            if (userNeedsToGoOnline(hostActivity))
                // Offline guests continue without fresh config; signed-in users are logged out
                // instead.
                if (asGuest)
                    checkProviderBlacklist(asGuest, email, onInvalidEmail, proceed)
                else {
                    setFlowInProgress("support_list", false)
                    hostActivity.logOut()
                }
            else
                showErrorDialog(
                    contact = "support_list",
                    code = error.toString(),
                    email = prefs(null).getString("user_email"),
                    callback = storedToken(),
                    restart = LogOutAction(this)
                )
        }
    } else
        checkProviderBlacklist(asGuest, email, onInvalidEmail, proceed)
}
