package com.dorderio.app.utilities.test

/**
 * Test keys of the layers screen; each key is the object path, e.g. "layers.cell".
 */
object layers {
    object cell {
        object checkBox {
            object select : TestKey()
        }
        object textField {
            object text : TestKey()
        }
    }
}
