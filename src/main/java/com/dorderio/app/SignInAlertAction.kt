/*
 * Adds Yes and No buttons to an alert: Yes hands every captured Facebook sign-in value to
 * FacebookAccountClickListener, and No uses NoOpDialogListenerFacebook. The class is itself a
 * function over AlertBuilder, so whatever builds the alert calls invoke, and the buttons are added
 * in that builder's scope.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.presentations.R
import com.facebook.AccessToken
import okhttp3.RequestBody
import org.jetbrains.anko.AlertBuilder

internal class SignInAlertAction(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val token: AccessToken,
    private val email: String,
    private val firstName: String?,
    private val lastName: String?,
    private val enteredCustomEmail: Boolean,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) = alert.run {
        positiveButton(R.string.yes, FacebookAccountClickListener(
            signIn, postParams, token, email, firstName, lastName, enteredCustomEmail, languageCode,
            countryCode, emailConsent, newUser))
        negativeButton(R.string.no, NoOpDialogListenerFacebook)
    }
}
