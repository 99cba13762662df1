package com.dorderio.app.utilities.test

/**
 * Test keys of the myFormats screen; each key is the object path, e.g. "myFormats.cell".
 */
object myFormats {
    object cell : DynamicTestKey() {
        object button {
            object expandCollapse : DynamicTestKey() {
                object custom : TestKey()
            }
            object remove : DynamicTestKey() {
                object custom : TestKey()
            }
        }
        object checkBox : DynamicTestKey() {
            object custom : TestKey()
        }
        object custom : TestKey()
    }
}
