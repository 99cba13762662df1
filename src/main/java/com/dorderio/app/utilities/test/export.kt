package com.dorderio.app.utilities.test

/**
 * Test keys of the export screen; each key is the object path, e.g. "export.button".
 */
object export {
    object button {
        object export : TestKey()
        object save : TestKey()
        object share : TestKey()
    }
    object checkBox {
        object selectAll : TestKey()
    }
    object largePageList : TestKey()
    object smallPageList : TestKey()
    object switch_ {
        object applyAnnotations : TestKey()
        object applyRedactions : TestKey()
        object removePassword : TestKey()
        object setPassword : TestKey()
        object submitForms : TestKey()
    }
    object textField {
        object projectName : TestKey()
    }
}
