/*
 * Callback that calls SignIn.enter, passing whether this is guest sign-in.
 */
package com.dorderio.app

internal class OpenNextScreenAction(
    private val signIn: SignIn,
    private val asGuest: Boolean
) : () -> Unit {
    override fun invoke() {
        signIn.enter(asGuest)
    }
}
