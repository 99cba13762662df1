package com.dorderio.app.utilities.test

/**
 * Test keys of the pdfActions screen; each key is the object path, e.g. "pdfActions.actionList".
 */
object pdfActions {
    object actionList : TestKey()
}
