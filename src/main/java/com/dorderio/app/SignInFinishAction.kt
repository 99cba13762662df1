/*
 * A no-argument callback that finishes the SignIn screen when invoked.
 */
package com.dorderio.app

internal class SignInFinishAction(
    private val signIn: SignIn
) : () -> Unit {
    override fun invoke() = signIn.finish()
}
