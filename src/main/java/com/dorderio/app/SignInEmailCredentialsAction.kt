/*
 * Forwards a prepared request body to SignIn.requestSignInWith with the stored credentials and
 * callbacks. It passes false in the position where SignInRetryAction passes true.
 */
package com.dorderio.app

import kotlin.jvm.internal.Ref.ObjectRef
import okhttp3.RequestBody

class SignInEmailCredentialsAction(
    private val signIn: SignIn,
    private val email: ObjectRef<String>,
    private val password: String,
    private val firstName: String?,
    private val onInvalidEmail: ((String) -> Unit)?,
    private val onUserDoesNotExist: ((String) -> Unit)?,
    private val onWrongCredentials: (String) -> Unit
) : (RequestBody) -> Unit {
    override fun invoke(postParams: RequestBody) {
        // The email is read from the ObjectRef at call time, so any value set after construction
        // is the one sent.
        signIn.requestSignInWith(postParams, email.element, password, firstName, false, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
    }
}
