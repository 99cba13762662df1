/*
 * Refreshes the remote config when needed before sign-in continues through
 * checkProviderAndProceed. A fetch runs for guests who are not in offline mode, or whenever the
 * stored config is old. If the fetch fails, guests who need to go online still proceed and other
 * users who need to go online are logged out. Everyone else sees a sign-in error that logs out
 * when dismissed.
 */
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
    onInvalidEmail: ((String) -> Unit)?,
    proceed: () -> Unit
) {
    // && binds tighter than ||, so an old config forces a fetch even for non-guests or in offline
    // mode.
    if (asGuest && !isOfflineMode || Dorderio.configRepository.isOldConfig()) {
        hostActivity.setMainProgressVisibility(View.VISIBLE)

        val (success, error) = Dorderio.configRepository.fetchConfig(false)

        hostActivity.setMainProgressVisibility(View.GONE)

        if (success != null) {
            checkProviderAndProceed(asGuest, email, onInvalidEmail, proceed)
        } else {
            if (hostActivity.userNeedsToGoOnline())
                if (asGuest)
                    checkProviderAndProceed(asGuest, email, onInvalidEmail, proceed)
                else {
                    trackAuthFailure("support_list", false)
                    hostActivity.logOut()
                }
            else
                onSignInError(
                    flow = "support_list",
                    reason = error.toString(),
                    email = prefs(null).getString("user_email"),
                    extra = socialToken(),
                    onDismiss = LogOutAction(this)
                )
        }
    } else
        checkProviderAndProceed(asGuest, email, onInvalidEmail, proceed)
}
