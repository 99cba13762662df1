package com.dorderio.app.utilities.test

/**
 * Test keys of the viewer screen; each key is the object path, e.g. "viewer.pageList".
 */
object viewer {
    object pageList : TestKey()
}
