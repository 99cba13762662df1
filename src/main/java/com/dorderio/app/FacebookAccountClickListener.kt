/*
 * Dialog click callback that resumes a pending Facebook sign-in: it holds every argument of the
 * request and, when pressed, shows the main progress indicator and calls signInWithFacebook with
 * them.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import com.facebook.AccessToken

internal class FacebookAccountClickListener(
    private val signIn: SignIn,
    private val postParams: okhttp3.RequestBody,
    private val token: AccessToken,
    private val email: String,
    private val firstName: String?,
    private val lastName: String?,
    private val enteredCustomEmail: Boolean,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        signIn.hostActivity.setMainProgressVisibility(View.VISIBLE)
        // The literal true is fixed here; every other argument is passed through unchanged.
        signIn.signInWithFacebook(postParams, token, email, firstName, lastName, enteredCustomEmail, true, languageCode, countryCode, emailConsent, newUser)
    }
}
