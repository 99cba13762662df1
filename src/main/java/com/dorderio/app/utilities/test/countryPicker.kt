package com.dorderio.app.utilities.test

/**
 * Test keys of the countryPicker screen; each key is the object path, e.g. "countryPicker.button".
 */
object countryPicker {
    object button : DynamicTestKey() {
        object close : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
