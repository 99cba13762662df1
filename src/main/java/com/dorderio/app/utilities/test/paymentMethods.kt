package com.dorderio.app.utilities.test

/**
 * Test keys of the paymentMethods screen; each key is the object path, e.g. "paymentMethods.button".
 */
object paymentMethods {
    object button {
        object payByCreditCard : TestKey()
        object payWithGoogle : TestKey()
    }
}
