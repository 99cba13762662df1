/*
 * Receives the prepared request body and forwards it, with every value captured at construction,
 * to signIn.signInWithFacebook.
 */
package com.dorderio.app

import com.facebook.AccessToken
import okhttp3.RequestBody

internal class SignInFacebookPostAction(
        private val signIn: SignIn,
        private val token: AccessToken,
        private val email: String?,
        private val firstName: String?,
        private val lastName: String?,
        private val enteredCustomEmail: Boolean,
        private val reactivate: Boolean,
        private val languageCode: String?,
        private val countryCode: String?,
        private val emailConsent: Boolean?
) : (RequestBody) -> Unit {
    override fun invoke(postParams: RequestBody) {
        // The last argument is derived from emailConsent: it is true whenever consent was given
        // either way, so false gives true and null gives false.
        signIn.signInWithFacebook(
            postParams, token, email, firstName, lastName, enteredCustomEmail, reactivate,
            languageCode, countryCode, emailConsent, emailConsent != null
        )
    }
}
