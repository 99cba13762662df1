/*
 * Dialog callback that retries a sign-in. It shows progress and resends the same request body,
 * email, password and callbacks to SignIn.requestSignInWith.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import okhttp3.RequestBody

class SignInRetryAction(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val email: String,
    private val password: String?,
    private val firstName: String?,
    private val onInvalidEmail: ((String) -> Unit)?,
    private val onUserDoesNotExist: ((String) -> Unit)?,
    private val onWrongCredentials: (String) -> Unit
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        signIn.hostActivity.setProgressVisibility(View.VISIBLE)
        // Passes true where SignInEmailCredentialsAction passes false. The password may be null
        // here.
        signIn.requestSignInWith(postParams, email, password, firstName, true, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
    }
}
