package com.dorderio.app.utilities.test

/**
 * Test keys of the popup screen; each key is the object path, e.g. "popup.button".
 */
object popup {
    object button {
        object cancel : TestKey()
        object ok : TestKey()
    }
}
