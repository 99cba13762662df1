package com.dorderio.app.utilities.test

/**
 * Test keys of the convert screen; each key is the object path, e.g. "convert.button".
 */
object convert {
    object button {
        object execute : DynamicTestKey()
    }
}
