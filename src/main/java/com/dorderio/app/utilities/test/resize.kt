package com.dorderio.app.utilities.test

/**
 * Test keys of the resize screen; each key is the object path, e.g. "resize.button".
 */
object resize {
    object button : DynamicTestKey() {
        object resizeButton : TestKey()
    }
    object dropDown {
        object unit : TestKey()
    }
    object textField {
        object height : TestKey()
        object width : TestKey()
    }
}
