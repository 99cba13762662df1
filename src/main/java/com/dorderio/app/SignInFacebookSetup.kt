/*
 * When email login is open, resets the UI and, once config defaults are fetched, starts Facebook
 * login.
 */
package com.dorderio.app

suspend fun SignIn.checkFacebookLoginOpen() {
    if (isEmailLoginOpen) {
        resetUi()

        fetchConfigDefaults {
            SignInFacebookLoginAction(this)()
        }
    }
}
