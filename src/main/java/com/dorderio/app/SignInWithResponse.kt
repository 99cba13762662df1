/*
 * Completes an email sign-in from an API response. It clears the stored Google and Facebook
 * tokens, processes the login info with a full fetch that clears previous user data, then reports
 * success on the UI thread. Any failure other than cancellation is logged, progress is hidden
 * unless reauthenticating, and an email sign-in error carrying the exception is reported on the UI
 * thread.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.processLoginInfo
import com.dorderio.core.base.prefsEditor
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiThread
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun AsyncContext<SignIn>.signInWithResponse(context: Context, response: ApiResponse<JSONObject?>, password: String?, signIn: SignIn, email: String, firstName: String?) = try {
    // The social tokens are removed before login info is processed, and apply writes the change
    // asynchronously.
    val editor = prefsEditor()
    editor.remove("userProfileKeyGoogleToken")
    editor.remove("userProfileKeyFacebookToken")
    editor.apply()

    // A null response.data throws here and ends up in the catch branch as an email sign-in error.
    context.processLoginInfo(response.data!!, password, fullFetch = true, clearPreviousUserData = true)

    uiThread {
        it.onSignedIn("email", false, null, null)
    }
} catch (e: Throwable) {
    // Cancellation is rethrown so coroutine cancellation still propagates instead of being
    // reported as a sign-in error.
    if (e is CancellationException) throw e
    else {
        logThrowable(6, e)

        // Sign-in progress is reset only when not in result mode, so a result-mode caller keeps
        // control.
        if (!signIn.isReauthenticating)
            signIn.setProgressVisible(false)

        uiThread {
            it.onSignInError(
                "email",
                "android_error",
                email,
                details = firstName,
                error = e
            )
        }
    }
}
