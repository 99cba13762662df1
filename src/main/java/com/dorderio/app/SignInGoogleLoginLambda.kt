/*
 * Callback that receives the request body and calls signInWithGoogle with the captured account,
 * reactivation flag and locale options. Its final flag is true exactly when emailConsent is not
 * null.
 */
package com.dorderio.app

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody

internal class SignInGoogleLoginLambda(
    private val signIn: SignIn,
    private val account: GoogleSignInAccount,
    private val reactivate: Boolean,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?
) : (RequestBody) -> Unit {
    override fun invoke(postParams: RequestBody) {
        signIn.signInWithGoogle(postParams, account, reactivate, languageCode, countryCode, emailConsent,
                            emailConsent != null)
    }
}
