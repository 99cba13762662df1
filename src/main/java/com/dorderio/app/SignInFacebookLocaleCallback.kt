/*
 * Receives language and country codes and resumes the Facebook sign-in with them, reusing the
 * token, email, names and custom-email flag captured at construction.
 */
package com.dorderio.app

import com.facebook.AccessToken

internal class SignInFacebookLocaleCallback(
        private val signIn: SignIn,
        private val token: AccessToken,
        private val email: String,
        private val firstName: String?,
        private val lastName: String?,
        private val enteredCustomEmail: Boolean
) : (String, String) -> Unit {
    override fun invoke(
            languageCode: String,
            countryCode: String
    ) {
        // The literals false and true are passed the same way on every call; only the two codes
        // vary.
        signIn.requestFacebookSignIn(token, email, firstName, lastName, enteredCustomEmail, false, languageCode, countryCode, true)
    }
}
