package com.dorderio.app.utilities.test

/**
 * Test keys of the addVideoPart screen; each key is the object path, e.g. "addVideoPart.button".
 */
object addVideoPart {
    object button {
        object addBlankFrame : TestKey()
        object addFade : TestKey()
        object addImageOrGif : TestKey()
        object addVideo : TestKey()
    }
}
