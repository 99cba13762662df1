package com.dorderio.app.utilities.test

/**
 * Test keys of the projects screen; each key is the object path, e.g. "projects.button".
 */
object projects {
    object button {
        object add : TestKey()
        object delete : TestKey()
        object makePrivate : TestKey()
        object mergeSelectedPdfs : TestKey()
    }
    object cell {
        object button {
            object options : TestKey()
            object pages : TestKey()
            object play : TestKey()
        }
    }
    object projectList : DynamicTestKey()
    object textField {
        object projectName : TestKey()
    }
}
