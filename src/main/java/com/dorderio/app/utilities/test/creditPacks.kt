package com.dorderio.app.utilities.test

/**
 * Test keys of the creditPacks screen; each key is the object path, e.g. "creditPacks.button".
 */
object creditPacks {
    object button {
        object buy : TestKey()
        object credits10 : TestKey()
        object credits30 : TestKey()
        object credits5 : TestKey()
        object retry : TestKey()
    }
    object dropDown {
        object paymentMethod : TestKey()
    }
}
