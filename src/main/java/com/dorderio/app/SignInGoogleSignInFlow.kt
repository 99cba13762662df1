/*
 * Completes a Google sign-in the server has accepted. It saves the Google token and email to
 * preferences, drops any Facebook token, processes the login data and reports success on the UI
 * thread. Any failure is logged and reported through onSignInError.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.Logger
import com.dorderio.core.util.uiThread
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONObject
import java.util.concurrent.CancellationException

suspend fun AsyncContext<SignIn>.finishGoogleSignIn(
    ctx: Context,
    response: ApiResponse<JSONObject?>,
    newUser: Boolean,
    languageCode: String?,
    countryCode: String?,
    account: GoogleSignInAccount,
    signIn: SignIn
) {
    val error = try {
        val e = Prefs.edit()

        // A null idToken or response body throws here and takes the error path.
        e.putString("userProfileKeyGoogleToken", account.idToken!!)

        if (account.email != null)
            e.putString("user_email", account.email!!)
        else
            e.remove("user_email")

        e.remove("userProfileKeyFacebookToken")
        e.apply()

        ctx.processLoginInfo(response.data!!, "", newUser, true, languageCode, countryCode)
        uiThread { it.onSignedIn("g", newUser, null, null) }
        null
    } catch (e: Throwable) {
        // Cancellation is rethrown so that the coroutine still cancels instead of reporting an
        // error.
        if (e is CancellationException) throw e
        Logger.log(6, e)
        e
    }

    if (error != null) {
        // The progress indicator stays visible while reauthenticating.
        if (!signIn.isReauthenticating)
            signIn.setProgressVisible(false)

        uiThread {
            it.onSignInError("g", "android_error", account.email, newUser, details = account.givenName,
                extra = account.idToken, error = error)
        }
    }
}
