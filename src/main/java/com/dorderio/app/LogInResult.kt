/*
 * Ends an SSO login attempt by hiding the main progress. It then either records an auth failure
 * and logs out, or shows a sign-in error.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.logOut
import com.dorderio.core.base.Prefs

internal class LogInResult(
    private val activity: LandingActivity,
    private val response: UserDetailsResponse
) : ((Boolean) -> Unit) {
    override fun invoke(retry: Boolean) {
        activity.setMainProgressVisibility(View.GONE)

        // When retry is true, the failure is tracked and the user is logged out at once, with no
        // error dialog.
        if (retry) {
            activity.trackAuthFailure("sso", false)
            activity.logOut()
        } else {
            // The response must be UserDetailsResponse.Fail here. A null errorResult sends the
            // text "null" as the code, and dismissing the error logs out through LogInCookieReset.
            activity.onSignInError(
                flow = "sso",
                (response as UserDetailsResponse.Fail).errorResult?.code.toString(),
                Prefs.getString(Prefs.getPreferences(null), "user_email"),
                onDismiss = LogInCookieReset(activity)
            )
        }
    }
}
