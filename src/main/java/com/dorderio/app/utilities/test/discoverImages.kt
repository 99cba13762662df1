package com.dorderio.app.utilities.test

/**
 * Test keys of the discoverImages screen; each key is the object path, e.g. "discoverImages.button".
 */
object discoverImages {
    object button {
        object addToBrandKit : TestKey()
        object createDesign : TestKey()
        object createSlideshow : TestKey()
        object removeBackground : TestKey()
    }
}
