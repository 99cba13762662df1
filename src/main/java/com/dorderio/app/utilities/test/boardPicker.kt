package com.dorderio.app.utilities.test

/**
 * Test keys of the boardPicker screen; each key is the object path, e.g. "boardPicker.boardList".
 */
object boardPicker {
    object boardList : TestKey()
    object button {
        object confirm : TestKey()
    }
    object textField {
        object createNewBoard : TestKey()
        object search : TestKey()
    }
}
