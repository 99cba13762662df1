package com.dorderio.app.utilities.test

/**
 * Test keys of the videoSourcePicker screen; each key is the object path, e.g. "videoSourcePicker.button".
 */
object videoSourcePicker {
    object button {
        object addVideo : TestKey()
        object startFromBlank : TestKey()
        object startFromImageOrGif : TestKey()
        object startFromVideo : TestKey()
    }
}
