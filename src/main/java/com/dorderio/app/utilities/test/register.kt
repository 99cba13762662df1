package com.dorderio.app.utilities.test

/**
 * Test keys of the register screen; each key is the object path, e.g. "register.button".
 */
object register {
    object button {
        object register : TestKey()
        object signInFacebook : TestKey()
        object signInGoogle : TestKey()
    }
    object checkBox {
        object emailNotifications : TestKey()
        object privacy : TestKey()
        object terms : TestKey()
    }
    object textField {
        object country : TestKey()
        object language : TestKey()
    }
}
