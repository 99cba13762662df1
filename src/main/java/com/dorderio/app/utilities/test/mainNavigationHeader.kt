package com.dorderio.app.utilities.test

/**
 * Test keys of the main navigation header's items, e.g. "mainNavigationHeader.button.settings".
 */
object mainNavigationHeader {
    object button {
        object privacy : TestKey()
        object rateApp : TestKey()
        object reportIssue : TestKey()
        object requestFeature : TestKey()
        object settings : TestKey()
        object terms : TestKey()
    }
}
