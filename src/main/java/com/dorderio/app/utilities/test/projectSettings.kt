package com.dorderio.app.utilities.test

/**
 * Test keys of the projectSettings screen; each key is the object path, e.g. "projectSettings.button".
 */
object projectSettings {
    object button {
        object copyProjectLink : TestKey()
        object privacy : TestKey()
    }
    object switch {
        object `public` : TestKey()
    }
    object textField {
        object description : TestKey()
        object projectName : TestKey()
    }
}
