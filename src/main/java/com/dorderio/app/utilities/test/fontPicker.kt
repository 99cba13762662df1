package com.dorderio.app.utilities.test

/**
 * Test keys of the fontPicker screen; each key is the object path, e.g. "fontPicker.button".
 */
object fontPicker {
    object button {
        object addGoogleFont : TestKey()
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object stock : TestKey()
        object uploadFont : TestKey()
    }
    object slider {
        object textSize : TestKey()
    }
    object textField {
        object textSize : TestKey()
    }
}
