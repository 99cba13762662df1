/*
 * Callback that ends the sign-in flow by calling finish on SignIn.
 */
package com.dorderio.app

internal class FinishAction(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        signIn.finish()
    }
}
