package com.dorderio.app

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.getMessage
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.launchCatchingAll
import com.dorderio.core.util.logw
import com.dorderio.core.util.showDialog
import com.dorderio.presentations.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody
import org.json.JSONObject

fun SignIn.handleGoogleSignInResponse(
    reactivate: Boolean,
    newUser: Boolean,
    account: GoogleSignInAccount,
    languageCode: String,
    countryCode: String,
    postParams: RequestBody,
    emailConsent: Boolean?,
    response: ApiResponse<JSONObject?>
) {
    val data = response.body
    val code = response.statusCode

    // Success needs a body and the expected status, 202 when reactivating an existing account and
    // 200 otherwise; any other status goes to the error or flow branches.
    if (data != null && code == (if (reactivate && !newUser) 202 else 200)) {
        val applicationContext = hostActivity.applicationContext

        // When the email login form is open, a successful response is ignored here.
        if (!isEmailLoginOpen) {
            if (!verifyUser("g", data, account.email, null))
                return

            // New-user completion runs on the app scope so it keeps going if the activity is
            // destroyed; sign-in of an existing user stays tied to the activity lifecycle.
            val scopeToUse = if (newUser) Dorderio.appScope else hostActivity.lifecycleScope
            launchCatchingAll(scopeToUse) {
                finishGoogleSignIn(
                    applicationContext,
                    response,
                    newUser,
                    languageCode,
                    countryCode,
                    account,
                    this@handleGoogleSignInResponse
                )
            }
        }
    } else if (code in 400..500) {
        // Codes 400 through 500 inclusive land here; each branch below ends with the progress
        // indicator hidden.
        when {
            code == 423 && !newUser -> {
                showDialog(alertCompat(hostActivity,
                    R.string.your_account_is_currently_deactivated_reactivate_now_q,
                    R.string.reactivate_account_q) {
                    positiveButton(R.string.yes) {
                        reactivateAccount(postParams, account, languageCode, countryCode, emailConsent, newUser)
                    }
                    negativeButton(R.string.no) {}
                })
            }
            // A 409 whose message mentions deletion (case-insensitive) falls through to the
            // generic error dialog instead of pre-filling the email.
            code == 409 && data?.optString("message")?.contains("delet", true) != true -> {
                showExistingEmailDialog("g", account.email)
            }
            code == 404 && !newUser -> {
                if (!isEmailLoginOpen) {
                    // In result mode the user is told the account is gone; otherwise Google
                    // sign-in is retried with the same account.
                    if (isReauthenticating)
                        onSignInError("g", "user_does_not_exist_anymore", account.email) {
                            setSignInVisible(true)
                        }
                    else
                        signInWithGoogle(account)
                }
            }
            else -> {
                logw(Exception("Failed to ${if (newUser) "register" else "sign in"}: $code - ${getMessage(data)}"))

                onSignInError("g", "$code", account.email, newUser, details = account.givenName, extra = account.idToken)
            }
        }

        hostActivity.setMainProgressVisibility(View.GONE)
    } else {
        // Statuses outside 400..500, and success statuses that did not match, are handed to the
        // generic flow.
        proceedWithFlow("g", data, code, account.email, newUser, account.idToken, account.givenName)
    }
}
