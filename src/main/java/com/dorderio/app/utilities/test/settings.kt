package com.dorderio.app.utilities.test

/**
 * Test keys of the settings screen; each key is the object path, e.g. "settings.button".
 */
object settings {
    object button {
        object downgrade : TestKey()
    }
}
