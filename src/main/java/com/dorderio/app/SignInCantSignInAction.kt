/*
 * Acts as a no-argument callback that opens the host activity's feedback form for a user who
 * cannot sign in. It prefills the email and given name and appends the sign-in context as
 * SignInCantSignInDetails.
 */
package com.dorderio.app

import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal class SignInCantSignInAction(
    private val signIn: SignIn,
    private val email: String,
    private val givenName: String,
    private val flow: String,
    private val newUser: Boolean,
    private val reason: String,
    private val token: String,
    private val error: Throwable?
) : () -> Unit {
    override fun invoke() {
        // The form's data gets the flow, reason, token and error for reporting.
        signIn.hostActivity.showFeedbackFormAppendingData(
            email = email,
            firstName = givenName,
            append = SignInCantSignInDetails(flow, newUser, reason, token, error)
        )
    }
}
