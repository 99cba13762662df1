package com.dorderio.app.utilities.test

/**
 * Test keys of the create screen; each key is the object path, e.g. "create.button".
 */
object create {
    object button : DynamicTestKey() {
        object addYourOwnFormat : TestKey()
        object all : TestKey()
        object custom : TestKey()
        object personalized : TestKey()
        object settings : TestKey()
    }
    object formats {
        object button : DynamicTestKey()
    }
}
