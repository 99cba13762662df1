package com.dorderio.app.utilities.test

/**
 * Test keys of the shareOptions screen; each key is the object path, e.g. "shareOptions.button".
 */
object shareOptions {
    object button {
        object download : TestKey()
        object sendTo : DynamicTestKey()
        object share : TestKey()
    }
}
