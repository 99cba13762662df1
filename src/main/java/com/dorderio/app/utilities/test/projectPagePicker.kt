package com.dorderio.app.utilities.test

/**
 * Test keys of the projectPagePicker screen; each key is the object path, e.g. "projectPagePicker.button".
 */
object projectPagePicker {
    object button {
        object confirm : TestKey()
        object selectAll : TestKey()
    }
    object pageList : TestKey()
}
