package com.dorderio.app.utilities.test

/**
 * Test keys of the landing screen; each key is the object path, e.g. "landing.button".
 */
object landing {
    object button {
        object continueAsGuest : TestKey()
        object signIn : TestKey()
        object signInFacebook : TestKey()
        object signInGoogle : TestKey()
    }
    object textField {
        object email : TestKey()
    }
}
