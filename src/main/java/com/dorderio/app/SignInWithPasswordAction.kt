/*
 * A no-argument callback that shows the main progress indicator and starts credential sign-in. It
 * passes a SignInEmailCredentialsAction, built from the same values, to handle the result.
 */
package com.dorderio.app

import android.view.View
import kotlin.jvm.internal.Ref

internal class SignInWithPasswordAction(
    private val signIn: SignIn,
    private val email: Ref.ObjectRef<String>,
    private val password: String,
    private val autoFillPassword: String?,
    private val firstName: String?,
    private val onInvalidEmail: ((email: String) -> Unit)?,
    private val onUserDoesNotExist: ((email: String) -> Unit)?,
    private val onWrongCredentials: (email: String) -> Unit
) : () -> Unit {
    override fun invoke() {
        signIn.hostActivity.setMainProgressVisibility(View.VISIBLE)
        // email.element is read at invoke time rather than at construction, and the result handler
        // receives the same ref.
        signIn.authWithCredentials(
            email = email.element,
            password = password,
            autoFillPassword = autoFillPassword,
            onResult = SignInEmailCredentialsAction(signIn, email, password, firstName, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
        )
    }
}
