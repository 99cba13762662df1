package com.dorderio.app

import android.text.InputType
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.NetworkErrors
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.*
import com.dorderio.presentations.R
import com.facebook.AccessToken
import okhttp3.RequestBody
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Routes the sign-in API response by status: success starts the finishing step, 400 to 500 shows a
 * prompt or error and hides progress, and any other code goes to the shared flow.
 */
fun SignIn.handleFacebookSignInResponse(
    response: ApiResponse<JSONObject?>,
    reactivate: Boolean,
    newUser: Boolean,
    email: String,
    token: AccessToken,
    firstName: String?,
    lastName: String?,
    enteredCustomEmail: Boolean,
    languageCode: String?,
    countryCode: String?,
    emailConsent: Boolean?,
    postParams: RequestBody?
) {
    val data = response.data
    val code = response.code

    // A reactivated existing account is answered with 202 instead of 200
    if (data != null && code == if (reactivate && !newUser) HttpURLConnection.HTTP_ACCEPTED else HttpURLConnection.HTTP_OK) {
        val ctx = hostActivity.applicationContext
        // Nothing proceeds while the email login form is open or when the response fails
        // validation.
        if (!isEmailLoginOpen && verifyUser("fb", data, email, null)) {
            // A new user's sign-in runs in the app-wide scope so it is not cancelled if this
            // screen's lifecycle ends mid-registration.
            val scope: LifecycleCoroutineScope = if (newUser) Dorderio.appScope else hostActivity.lifecycleScope
            doAsync(scope) {
                SignInFacebookRegistration(ctx, response, newUser, languageCode, countryCode, token, email, this@handleFacebookSignInResponse, firstName).invoke(this)
            }
        }
    } else if (code in HttpURLConnection.HTTP_BAD_REQUEST..500) run {
        // 423 means the account is deactivated; only existing users are offered reactivation.
        if (code == 423 && !newUser) {
            hostActivity.alertCompat(R.string.your_account_is_currently_deactivated_reactivate_now_q, R.string.reactivate_account_q) {
                positiveButton(R.string.yes) {
                    reactivateAccount(postParams, token, email, firstName, lastName, enteredCustomEmail, languageCode, countryCode, emailConsent, newUser)
                }
                negativeButton(R.string.no) {}
            }.showDialog()
        } else if (code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            trackAuthFailure("fb", newUser)

            if (isReauthenticating)
                onSignInError("fb", "invalid_email", email) { setSignInVisible(true) }
            else {
                val title = getTextResource(R.string.please_enter_your_email)
                val hint = getTextResource(R.string.e_mail)
                // Only a 400 after the user typed a custom email can mean that email was rejected;
                // otherwise the email simply could not be obtained from Facebook.
                val invalidEmailFromFb = enteredCustomEmail && code == HttpURLConnection.HTTP_BAD_REQUEST
                val msg = if (invalidEmailFromFb) {
                    // Matches the server's exact message text; any other wording falls back to the
                    // generic prompt.
                    if (data?.optString("message") == "Not a valid email")
                        getTextResource(R.string.please_enter_a_valid_email_address)
                    else
                        getTextResource(R.string.could_not_get_email_from_fb)
                } else {
                    getTextResource(R.string.could_not_get_email_from_fb)
                }

                hostActivity.showEditTextDialog(title, hint, msg, null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null,
                    SignInEmailRequestAction(this, token, firstName, lastName, languageCode, countryCode, emailConsent))
            }
        } else if (code == HttpURLConnection.HTTP_CONFLICT && data?.optString("message")?.contains("delet", true) != true) {
            // Conflict that is not about a deleted account
            showExistingEmailDialog("fb", email)
        } else if (code == HttpURLConnection.HTTP_NOT_FOUND && !newUser) {
            if (!isEmailLoginOpen) {
                if (isReauthenticating)
                    onSignInError("fb", "user_does_not_exist_anymore", email) { setSignInVisible(true) }
                else
                    signInWithFacebook(token, email, firstName, lastName, enteredCustomEmail)
            }
        } else {
            val msg = "Failed to ${if (newUser) "register" else "sign in"}: $code - ${NetworkErrors.message(data)}"
            Logger.exception(Exception(msg))
            onSignInError("fb", code.toString(), email, newUser, details = firstName, extra = token.token)
        }

        // Runs after every 400 to 500 branch, including those that open a dialog.
        hostActivity.setProgressVisibility(View.GONE)
    } else {
        proceedWithFlow("fb", data, code, email, newUser, token.token, firstName)
    }
}
