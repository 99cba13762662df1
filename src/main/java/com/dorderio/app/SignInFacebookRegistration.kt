/*
 * Completes a Facebook sign-in after the server has answered. It stores the Facebook token and
 * email in preferences, removes any stored Google token, and processes the response JSON as login
 * info. It then reports success on the UI thread. Any failure other than cancellation is logged,
 * hides progress unless reauthenticating, and is reported on the UI thread as a sign-in error.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.core.base.prefsEditor
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.logException
import com.dorderio.core.util.uiThread
import com.facebook.AccessToken
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class SignInFacebookRegistration(
        private val context: Context,
        private val response: ApiResponse<JSONObject?>,
        private val newUser: Boolean,
        private val languageCode: String?,
        private val countryCode: String?,
        private val token: AccessToken,
        private val email: String?,
        private val signIn: SignIn,
        private val firstName: String?
) {
    suspend fun invoke(scope: AsyncContext<SignIn>) {
        try {
            prefsEditor.apply {
                putString("userProfileKeyFacebookToken", token.token)

                if (email != null)
                    putString("user_email", email)
                else
                    remove("user_email")

                // This leaves the Facebook token as the only provider token kept in these
                // preferences.
                remove("userProfileKeyGoogleToken")

                apply()
            }

            // response.json!! throws when the body is null, and that failure is handled by the
            // catch below.
            context.processLoginInfo(
                response.json!!,
                "",
                newUser,
                true,
                languageCode,
                countryCode
            )

            scope.uiThread {
                it.onSignedIn("fb", newUser, null, null)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation propagates instead of being
            // reported as a sign-in failure.
            if (e is CancellationException)
                throw e

            logException(6, e)

            if (!signIn.isReauthenticating)
                signIn.setProgressVisible(false)

            scope.uiThread {
                it.onSignInError(
                    "fb", "android_error", email, newUser, details = firstName,
                    extra = token.token,
                    error = e
                )
            }
        }
    }
}
