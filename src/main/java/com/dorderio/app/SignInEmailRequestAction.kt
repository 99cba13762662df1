/*
 * Validates an email the user typed during Facebook sign-in and, if it is valid, starts the
 * Facebook sign-in request with it.
 */
package com.dorderio.app

import com.dorderio.app.utilities.isValidEmail
import com.dorderio.presentations.R
import com.facebook.AccessToken

class SignInEmailRequestAction(
    private val signIn: SignIn,
    private val facebookToken: AccessToken,
    private val firstName: String?,
    private val lastName: String?,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?
) : (String) -> Int? {
    /**
     * Returns null once the request has started, or the string resource id of the invalid-email
     * message. The caller therefore gets a message id only on failure.
     */
    override fun invoke(email: String): Int? {
        return if (email.isValidEmail()) {
            // The email was typed by the user, and this is no reactivation.
            signIn.requestFacebookSignIn(
                facebookToken, email, firstName, lastName, true, false, languageCode, countryCode, emailConsent
            )
            null
        } else R.string.please_enter_a_valid_email_address
    }
}
