/*
 * Handles the answer from a "could not connect" dialog shown for a sign-in or sign-up request.
 * When the dialog reports true, it records an auth failure and hides the progress indicator. When
 * it reports false, it may first log the unexpected status, then reports a sign-in error through
 * SignIn.onSignInError. That error carries the status code as its reason, the given name as
 * details and the token as extra.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.AppInfo
import com.dorderio.core.base.getString
import com.dorderio.core.util.logException
import com.dorderio.presentations.R

class SignInCantConnectDialogAction(
    private val signIn: SignIn,
    private val flow: String,
    private val newUser: Boolean,
    private val statusCode: Int,
    private val result: Any?,
    private val email: String,
    private val token: String,
    private val givenName: String
) : (Boolean) -> Unit {
    override fun invoke(retry: Boolean) {
        if (retry) {
            signIn.trackAuthFailure(flow, newUser)
            signIn.hostActivity.setProgressVisibility(View.GONE)
        } else {
            // Logging happens only when isServerReachable rejects the status code. The message
            // names business/users for a new user and business/users/login otherwise, and tells a
            // null result apart from one with unexpected content.
            if (!NetworkErrors.isServerReachable(statusCode)) {
                if (result == null)
                    logException(Exception("No result for ${if (newUser) "business/users" else "business/users/login"}, status: $statusCode"))
                else logException(Exception("Weird result for ${if (newUser) "business/users" else "business/users/login"} $statusCode: ${NetworkErrors.describe(result)}"))
            }

            // The reason is the status code as text, so 503 becomes "503". The title is formatted
            // with the server name from AppInfo.
            signIn.onSignInError(
                flow = flow,
                reason = "$statusCode",
                email = email,
                signUp = newUser,
                details = givenName,
                title = getString(R.string.could_not_connect_to_s_servers, AppInfo.serverName),
                extra = token
            )
        }
    }
}
