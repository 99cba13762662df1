package com.dorderio.app.utilities.test

/**
 * Test keys of the updateScheduledPosts screen; each key is the object path, e.g. "updateScheduledPosts.button".
 */
object updateScheduledPosts {
    object button {
        object leaveAsIs : TestKey()
        object update : TestKey()
    }
    object cell {
        object button {
            object apply : TestKey()
        }
    }
    object postComparisonList : TestKey()
}
