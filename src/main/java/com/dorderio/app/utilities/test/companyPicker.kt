package com.dorderio.app.utilities.test

/**
 * Test keys of the companyPicker screen; each key is the object path, e.g. "companyPicker.button".
 */
object companyPicker {
    object button {
        object createWorkspace : TestKey()
    }
    object companyList : TestKey()
}
