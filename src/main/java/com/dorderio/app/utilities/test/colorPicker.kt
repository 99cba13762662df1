/*
 * Holds the colorPicker screen's test keys as nested singletons reached by qualified path, e.g.
 * colorPicker.slider.hue; groups without a supertype are not keys.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the colorPicker screen; each key is the object path, e.g. "colorPicker.button".
 */
object colorPicker {
    /**
     * This button group is itself a DynamicTestKey and also holds plain button keys; moreOptions
     * is the only DynamicTestKey among them.
     */
    object button : DynamicTestKey() {
        object addToBrandKit : TestKey()
        object addToCompanyAssets : TestKey()
        object brandKit : TestKey()
        object clearHex : TestKey()
        object colorWheel : TestKey()
        object companyAssets : TestKey()
        object copy : TestKey()
        object custom : TestKey()
        object done : TestKey()
        object hsv : TestKey()
        object inDesign : TestKey()
        object more : TestKey()
        object moreOptions : DynamicTestKey()
        object noColor : TestKey()
        object recent : TestKey()
        object remove : TestKey()
        object rgb : TestKey()
    }
    /**
     * inDesign, more and recent also name buttons, so the group in the path is what tells the two
     * keys apart.
     */
    object colorList {
        object inDesign : TestKey()
        object more : TestKey()
        object recent : TestKey()
    }
    object slider {
        object hue : TestKey()
        object satVal : TestKey()
    }
    object textField {
        object hex : TestKey()
        object hsvHue : TestKey()
        object hsvSat : TestKey()
        object hsvVal : TestKey()
        object rgbBlue : TestKey()
        object rgbGreen : TestKey()
        object rgbRed : TestKey()
    }
}
