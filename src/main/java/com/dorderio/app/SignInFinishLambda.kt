/*
 * Callback that finishes the captured SignIn when invoked.
 */
package com.dorderio.app

private class SignInFinishLambda(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        signIn.finish()
    }
}
