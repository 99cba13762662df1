package com.dorderio.app.utilities.test

/**
 * Test keys of the fileSourcePicker screen; each key is the object path, e.g. "fileSourcePicker.button".
 */
object fileSourcePicker {
    object button {
        object dropBox : TestKey()
        object files : TestKey()
        object gallery : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object myPdfs : TestKey()
        object oneDrive : TestKey()
    }
}
