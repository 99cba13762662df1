/*
 * Holds the videoPicker screen's test keys as nested singletons reached by qualified path, e.g.
 * videoPicker.textField.search. button and textField only group keys, and every key here is a
 * plain TestKey.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the videoPicker screen; each key is the object path, e.g. "videoPicker.button".
 */
object videoPicker {
    object button {
        object addFade : TestKey()
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object gallery : TestKey()
        object gif : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object more : TestKey()
        object myProjects : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object recordAVideo : TestKey()
        object youTube : TestKey()
    }
    object textField {
        object search : TestKey()
    }
}
