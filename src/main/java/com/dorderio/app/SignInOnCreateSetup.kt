/*
 * When email login is open, resets the UI and, once config is fetched, starts Google login.
 */
package com.dorderio.app

suspend fun SignIn.checkEmailLoginOpen() {
    if (isEmailLoginOpen) {
        resetUi()

        fetchConfigAndProceed {
            SignInGoogleLoginAction(this)()
        }
    }
}
