/*
 * Locale callback that resumes Google sign-in with the held account, once a language code and
 * country code are available.
 */
package com.dorderio.app

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

internal class GoogleSignInLocaleAction(
    private val signIn: SignIn,
    private val googleAccount: GoogleSignInAccount,
) : (String, String) -> Unit {
    override fun invoke(
        languageCode: String,
        countryCode: String
    ) {
        signIn.signInWithGoogleAccount(googleAccount, false, languageCode, countryCode, true)
    }
}
