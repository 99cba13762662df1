package com.dorderio.app.utilities.test

/**
 * Test keys of the languagePicker screen; each key is the object path, e.g. "languagePicker.button".
 */
object languagePicker {
    object button : DynamicTestKey() {
        object close : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
