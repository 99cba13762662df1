/*
 * Builds the yes and no buttons of a Google sign-in alert. Yes passes the request body, account,
 * locale options, consent and newUser on to GoogleAccountClickListener, and no attaches
 * NoOpDialogListenerGoogle.
 */
package com.dorderio.app

import com.dorderio.presentations.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody
import org.jetbrains.anko.AlertBuilder

internal class SignInGoogleSignInOptions(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val account: GoogleSignInAccount,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(R.string.yes, GoogleAccountClickListener(signIn, postParams, account, languageCode, countryCode, emailConsent, newUser))
        it.negativeButton(R.string.no, NoOpDialogListenerGoogle)
    }
}
