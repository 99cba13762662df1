package com.dorderio.app.utilities.test

/**
 * Test keys of the signIn screen; each key is the object path, e.g. "signIn.button".
 */
object signIn {
    object button {
        object forgotPassword : TestKey()
        object resetPassword : TestKey()
        object signIn : TestKey()
    }
    object emailAlreadyExists {
        object button {
            object forgotPassword : TestKey()
            object login : TestKey()
        }
    }
    object textField {
        object email : TestKey()
        object password : TestKey()
    }
}
