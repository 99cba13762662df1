package com.dorderio.app.utilities.test

/**
 * Test keys of the importPdf screen; each key is the object path, e.g. "importPdf.button".
 */
object importPdf {
    object button {
        object replaceFontsForMe : TestKey()
        object useAsIs : TestKey()
    }
    object cell {
        object button {
            object replaceWithBrandKitFont : TestKey()
            object replaceWithGoogleFont : TestKey()
            object uploadFont : TestKey()
        }
    }
    object checkBox {
        object confirmAllFontRights : TestKey()
        object confirmTerms : TestKey()
    }
    object fontList : TestKey()
}
