/*
 * Dispatches the result of an email sign-in or sign-up request by HTTP status. A matching success
 * code with a body goes to finishEmailSignIn or, asynchronously, to signInWithResponse. Codes 400
 * to 500 hide progress and go to the caller's failure callbacks or a reactivation prompt, and
 * every other case goes to proceedWithFlow.
 */
package com.dorderio.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.GoogleAuthentication as GoogleSignInHelper
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logException
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.presentations.R
import org.json.JSONObject

fun SignIn.handleSignInResponse(
    response: ApiResponse<JSONObject?>,
    reactivate: Boolean,
    email: String,
    onInvalidEmail: ((String) -> Unit)?,
    onWrongCredentials: (String) -> Unit,
    onUserDoesNotExist: ((String) -> Unit)?,
    firstName: String?,
    password: String?,
    postParams: okhttp3.RequestBody,
    onSuccess: ((String) -> Unit)? = null
) {
    val json = response.body

    // Success means 202 when reactivating and 200 otherwise, so a 200 reply to a reactivation
    // falls through to proceedWithFlow.
    if (json != null && response.code == (if (reactivate) 202 else 200)) {
        val context = hostActivity.applicationContext
        // A sign-up (RegisterActivity) finishes as one; a sign-in is skipped while the email login
        // screen is open or when the response fails validation for this email.
        if (onSuccess != null) {
            if (verifyUser("email", json, email, null))
                finishEmailSignIn(json, password, email, onSuccess)
        } else if (!isEmailLoginOpen && verifyUser("email", json, email, null)) {
            doAsync(hostActivity.lifecycleScope) {
                signInWithResponse(context, response, password, this@handleSignInResponse, email, firstName)
            }
        }
    } else if (response.code in 400..500) {
        // Marks the Google helper as having failed, only when it is enabled and the flag is still
        // explicitly false.
        if (GoogleSignInHelper.enabled == true && GoogleSignInHelper.failedSignIn == false)
            GoogleSignInHelper.failedSignIn = true

        hostActivity.setMainProgressVisibility(View.GONE)

        when (response.code) {
            400, 401 -> {
                trackAuthFailure("email", false)

                // A 400 whose message is exactly "Not a valid email" goes to onInvalidEmail, or to
                // onWrongCredentials when no invalid-email handler was given.
                if (response.code == 400 && json?.optString("message") == "Not a valid email")
                    (onInvalidEmail ?: onWrongCredentials)(email)
                else
                    onWrongCredentials(email)
            }
            404 -> {
                // Without a does-not-exist handler, a 404 is tracked and reported like wrong
                // credentials.
                if (onUserDoesNotExist != null) {
                    onUserDoesNotExist(email)
                } else {
                    trackAuthFailure("email", false)

                    onWrongCredentials(email)
                }
            }
            423 -> {
                // The prompt receives the same request body and callbacks and passes them on to
                // the retry action behind its yes button.
                hostActivity.alertCompat(
                    R.string.your_account_is_currently_deactivated_reactivate_now_q,
                    R.string.reactivate_account_q,
                    ReactivateAccountPrompt(this, postParams, email, password, firstName, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
                ).showWithButtonDescriptions()
            }
            else -> {
                // Any other code in 400..500, such as 403 or 500, is logged with the body's error
                // description and reported as a sign-in error.
                logException(Exception("Failed to sign in: ${response.code} - ${NetworkErrors.describe(json)}"))

                onSignInError("email", response.code.toString(), email)
            }
        }
    } else {
        proceedWithFlow("email", json, response.code, email, false, null, firstName)
    }
}
