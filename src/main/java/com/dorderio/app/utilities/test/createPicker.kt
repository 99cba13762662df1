package com.dorderio.app.utilities.test

/**
 * Test keys of the createPicker screen; each key is the object path, e.g. "createPicker.button".
 */
object createPicker {
    object button {
        object addFolder : TestKey()
        object addPdf : TestKey()
        object convert : TestKey()
        object createProject : TestKey()
        object createTemplate : TestKey()
        object customFormat : TestKey()
        object print : TestKey()
        object social : TestKey()
        object video : TestKey()
    }
}
