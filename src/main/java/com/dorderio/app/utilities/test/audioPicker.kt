package com.dorderio.app.utilities.test

/**
 * Test keys of the audioPicker screen; each key is the object path, e.g. "audioPicker.audioList".
 */
object audioPicker {
    object audioList {
        object gallery : TestKey()
    }
    object button {
        object addAudio : TestKey()
        object clearSearch : TestKey()
        object dropBox : TestKey()
        object gallery : TestKey()
        object googleDrive : TestKey()
        object more : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object recordAudio : TestKey()
        object useLinkFromClipboard : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
