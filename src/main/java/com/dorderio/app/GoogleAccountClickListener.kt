/*
 * Google counterpart of the Facebook listener: it keeps the pending request's arguments and, on a
 * dialog click, shows the main progress indicator and calls signInWithGoogle with them, ignoring
 * the dialog itself.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

internal class GoogleAccountClickListener(
    private val signIn: SignIn,
    private val postParams: okhttp3.RequestBody,
    private val account: GoogleSignInAccount,
    private val languageCode: String?,
    private val countryCode: String?,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        signIn.hostActivity.setMainProgressVisibility(View.VISIBLE)
        signIn.signInWithGoogle(postParams, account, true, languageCode, countryCode, emailConsent, newUser)
    }
}
