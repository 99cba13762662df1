package com.dorderio.app

import com.dorderio.app.utilities.showFeedbackForm

/**
 * Opens the feedback form prefilled with the user's email and given name when sign-in cannot
 * complete.
 */
internal class SignInCantSignInAction(
    private val signIn: SignIn,
    private val email: String,
    private val givenName: String,
    private val flow: String,
    private val newUser: Boolean,
    private val reason: String?,
    private val token: String,
    private val error: Throwable?
) : () -> Unit {
    override fun invoke() {
        // The result goes to a dialog callback carrying the flow, reason, token and error for
        // reporting.
        signIn.hostActivity.showFeedbackForm(
            email = email,
            name = givenName,
            onResult = SignInCantSignInDialogCallback(flow, newUser, reason, token, error)
        )
    }
}
