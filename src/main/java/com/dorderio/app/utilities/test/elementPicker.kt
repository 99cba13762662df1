/*
 * Holds the elementPicker screen's test keys as nested singletons reached by qualified path.
 * shapeList and stickerList are keys directly under the screen, while button, dropDown, imageList
 * and textField only group keys.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the elementPicker screen; each key is the object path, e.g. "elementPicker.button".
 */
object elementPicker {
    object button {
        object brandKit : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object googleDrive : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object svg : TestKey()
        object useLinkFromClipboard : TestKey()
    }
    object dropDown {
        object shapeCategory : TestKey()
        object stickerCategory : TestKey()
    }
    object imageList {
        object gallery : TestKey()
    }
    object shapeList : TestKey()
    object stickerList : TestKey()
    object textField {
        object searchStickers : TestKey()
    }
}
