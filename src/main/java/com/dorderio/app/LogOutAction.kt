/*
 * Callback that logs the user out through the sign-in's host activity.
 */
package com.dorderio.app

import com.dorderio.app.utilities.logOut

internal class LogOutAction(private val signIn: SignIn) : () -> Unit {
    override fun invoke() {
        signIn.hostActivity.logOut()
    }
}
