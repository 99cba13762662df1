package com.dorderio.app.utilities.test

/**
 * Test keys of the pageOrder screen; each key is the object path, e.g. "pageOrder.button".
 */
object pageOrder {
    object button {
        object addPage : TestKey()
        object animation : TestKey()
        object appendPage : TestKey()
        object changeTemplate : TestKey()
        object delete : TestKey()
        object duplicate : TestKey()
        object fullscreen : TestKey()
        object resize : TestKey()
    }
    object pageList : TestKey()
}
