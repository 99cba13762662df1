package com.dorderio.app.utilities.test

/**
 * Test keys of the versionHistory screen; each key is the object path, e.g. "versionHistory.versionList".
 */
object versionHistory {
    object versionList : TestKey()
}
