package com.dorderio.app.utilities.test

/**
 * Test keys of the googleFontPicker screen; each key is the object path, e.g. "googleFontPicker.button".
 */
object googleFontPicker {
    object button {
        object back : TestKey()
        object close : TestKey()
        object expand : DynamicTestKey()
        object language : TestKey()
        object use : DynamicTestKey()
    }
    object textField {
        object search : TestKey()
    }
}
