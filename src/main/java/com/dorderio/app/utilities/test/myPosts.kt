package com.dorderio.app.utilities.test

/**
 * Test keys of the myPosts screen; each key is the object path, e.g. "myPosts.button".
 */
object myPosts {
    object button {
        object delete : TestKey()
        object schedulePost : TestKey()
        object start : TestKey()
        object startAFreeTrial : TestKey()
    }
    object cell {
        object button {
            object options : TestKey()
        }
    }
    object postList : TestKey()
}
