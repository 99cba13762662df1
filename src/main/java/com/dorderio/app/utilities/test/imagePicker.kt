/*
 * Holds the imagePicker screen's test keys as nested singletons reached by qualified path, e.g.
 * imagePicker.imageList.facebook. facebookSourceList is a key on its own, while button, dropDown,
 * imageList and textField only group keys and cannot stand in for a TestKey.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the imagePicker screen; each key is the object path, e.g. "imagePicker.button".
 */
object imagePicker {
    object button {
        object brandKit : TestKey()
        object clearSearch : TestKey()
        object companyAssets : TestKey()
        object dropBox : TestKey()
        object facebook : TestKey()
        /**
         * facebookAlbum is the only DynamicTestKey on this screen; every other button here is a
         * plain TestKey.
         */
        object facebookAlbum : DynamicTestKey()
        object facebookTagged : TestKey()
        object gallery : TestKey()
        object gif : TestKey()
        object googleDrive : TestKey()
        object googlePhotos : TestKey()
        object mls : TestKey()
        object more : TestKey()
        object oneDrive : TestKey()
        object pickFromGallery : TestKey()
        object previouslyUploaded : TestKey()
        object run : TestKey()
        object searchSettings : TestKey()
        object signInToFacebook : TestKey()
        object signInToInstagram : TestKey()
        object stock : TestKey()
        object svg : TestKey()
        object takeAPhoto : TestKey()
        object useLinkFromClipboard : TestKey()
    }
    object dropDown {
        object backgroundCategory : TestKey()
    }
    object facebookSourceList : TestKey()
    /**
     * facebook, gallery and previouslyUploaded also name buttons, so imagePicker.button.gallery
     * and imagePicker.imageList.gallery are distinct keys.
     */
    object imageList {
        object backgrounds : TestKey()
        object facebook : TestKey()
        object gallery : TestKey()
        object instagram : TestKey()
        object previouslyUploaded : TestKey()
        object royaltyFree : TestKey()
    }
    object textField {
        object search : TestKey()
        object searchFacebook : TestKey()
    }
}
