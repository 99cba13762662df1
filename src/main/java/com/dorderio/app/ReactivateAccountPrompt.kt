/*
 * Configures the reactivation alert shown for a 423 sign-in response. It stores the pending
 * request and failure callbacks, then adds a yes button running SignInRetryAction with all of them
 * and a no button with the shared no-op listener.
 */
package com.dorderio.app

import android.content.DialogInterface
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

internal class ReactivateAccountPrompt(
    private val signIn: SignIn,
    private val postParams: okhttp3.RequestBody,
    private val email: String,
    private val password: String?,
    private val firstName: String?,
    private val onInvalidEmail: ((String) -> Unit)?,
    private val onUserDoesNotExist: ((String) -> Unit)?,
    private val onWrongCredentials: (String) -> Unit
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(ab: AlertBuilder<out DialogInterface>): Unit = ab.run {
        positiveButton(R.string.yes, SignInRetryAction(signIn, postParams, email, password, firstName, onInvalidEmail, onUserDoesNotExist, onWrongCredentials))
        negativeButton(R.string.no, NO_OP_CLICK_LISTENER)
    }
}
