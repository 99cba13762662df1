package com.dorderio.app.utilities.test

/**
 * Test keys of the textEditor screen; each key is the object path, e.g. "textEditor.button".
 */
object textEditor {
    object button {
        object close : TestKey()
        object font : TestKey()
    }
    object textField {
        object text : TestKey()
    }
}
