/*
 * Groups the brandKit screen's test keys into nested singleton objects, so a test names a control
 * by its qualified path, such as brandKit.cell.button.accept. Objects with no supertype, like
 * button or cell, only group keys and cannot be passed where a TestKey is expected. The list
 * objects are keys themselves and also hold their own button keys.
 */
package com.dorderio.app.utilities.test

/**
 * Test keys of the brandKit screen; each key is the object path, e.g. "brandKit.button".
 */
object brandKit {
    object button {
        object createDesign : TestKey()
        object download : TestKey()
        object edit : TestKey()
        object editName : TestKey()
        object remove : TestKey()
        object removeBackground : TestKey()
        object view : TestKey()
    }
    object cell {
        object button {
            object accept : TestKey()
            object options : TestKey()
        }
        object textField {
            object name : TestKey()
        }
    }
    object colorList : TestKey() {
        object button {
            object add : TestKey()
            object addPalette : TestKey()
            object addToPalette : DynamicTestKey()
        }
    }
    object elementList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object fieldList : TestKey() {
        /**
         * Here the button group is itself a DynamicTestKey, unlike every other button group in
         * this file. The add key nested under it is a plain TestKey.
         */
        object button : DynamicTestKey() {
            object add : TestKey()
        }
    }
    object fontList : TestKey() {
        object button {
            object add : TestKey()
        }
    }
    object imageList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object logoList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object textList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
    object videoList : TestKey() {
        object button {
            object add : TestKey()
            object addFolder : TestKey()
        }
    }
}
